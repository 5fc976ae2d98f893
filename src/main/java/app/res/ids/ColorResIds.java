/*
 * Holds one fixed int id, colorId, copied at compile time into every class that reads it.
 */
package app.res.ids;

public final class ColorResIds {
  public static final int colorId = 0x7f050003;
}
