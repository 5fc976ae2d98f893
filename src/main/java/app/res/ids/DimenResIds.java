/*
 * Holds one fixed int id, dimenId, copied at compile time into every class that reads it.
 */
package app.res.ids;

public final class DimenResIds {
  public static final int dimenId = 0x7f07007a;
}
