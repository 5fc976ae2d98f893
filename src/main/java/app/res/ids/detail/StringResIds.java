/*
 * Holds one fixed int id, stringId, copied at compile time into every class that reads it.
 */
package app.res.ids.detail;

public final class StringResIds {
  public static final int stringId = 0x7f0600a1;
}
