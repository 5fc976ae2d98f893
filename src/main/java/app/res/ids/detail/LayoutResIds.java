/*
 * Holds two fixed int ids, layoutIdA and layoutIdB, as compile-time constants.
 */
package app.res.ids.detail;

public final class LayoutResIds {
  public static final int layoutIdA = 0x7f0d00d0;
  
  public static final int layoutIdB = 0x7f0d01ff;
}
