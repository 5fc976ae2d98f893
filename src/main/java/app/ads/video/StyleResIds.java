/*
 * Holds one fixed int resource id, themeId, as a compile-time constant.
 */
package app.ads.video;

public final class StyleResIds {
  public static final int themeId = 0x7f110002;
}
