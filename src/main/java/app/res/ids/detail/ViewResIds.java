/*
 * Holds four fixed int view ids, viewIdA to viewIdD, in ascending order, as compile-time
 * constants.
 */
package app.res.ids.detail;

public final class ViewResIds {
  public static final int viewIdA = 0x7f0a02f9;
  
  public static final int viewIdB = 0x7f0a035e;
  
  public static final int viewIdC = 0x7f0a03c9;
  
  public static final int viewIdD = 0x7f0a0725;
}
