/*
 * Holds one fixed int id, integerId, copied at compile time into every class that reads it.
 */
package app.res.ids.detail;

public final class IntegerResIds {
  public static final int integerId = 0x7f07007a;
}
