/*
 * Gives short names to resource ids, most as int literals and the last seven as values read from
 * other classes. The literals are compile-time constants that the compiler copies into each class
 * reading them, so a changed value takes effect there only after that class is recompiled. The
 * last seven read R.drawable and AppResources. They count as constants only if their source fields
 * are constants; otherwise they are set when this class initializes.
 */
package app.resources;

import app.AppResources;

public final class DrawableResIds {
  /**
   * The literal names form five series that share letters: plain (A to Z), 0-suffixed, Lower,
   * Lower 0-suffixed and Lower 1-suffixed. Within each series the values rise strictly from the
   * first letter to the last.
   */
  public static final int drawableIdA = 0x7f080102;
  
  /**
   * Declared next to drawableIdA, but its value belongs to the later 0 series. Source order does
   * not follow value order.
   */
  public static final int drawableIdA0 = 0x7f0801fe;
  
  public static final int drawableIdB = 0x7f080157;
  
  public static final int drawableIdB0 = 0x7f080202;
  
  public static final int drawableIdC = 0x7f080158;
  
  public static final int drawableIdC0 = 0x7f080204;
  
  public static final int drawableIdD = 0x7f080159;
  
  public static final int drawableIdD0 = 0x7f080205;
  
  public static final int drawableIdE = 0x7f08015a;
  
  public static final int drawableIdE0 = 0x7f080207;
  
  public static final int drawableIdF = 0x7f08015b;
  
  public static final int drawableIdF0 = 0x7f08020b;
  
  public static final int drawableIdG = 0x7f08015e;
  
  public static final int drawableIdG0 = 0x7f08020c;
  
  public static final int drawableIdH = 0x7f08015f;
  
  public static final int drawableIdH0 = 0x7f08020d;
  
  public static final int drawableIdI = 0x7f080161;
  
  public static final int drawableIdI0 = 0x7f08020e;
  
  public static final int drawableIdJ = 0x7f080164;
  
  public static final int drawableIdJ0 = 0x7f080215;
  
  public static final int drawableIdK = 0x7f08016a;
  
  public static final int drawableIdK0 = 0x7f080217;
  
  public static final int drawableIdL = 0x7f08016b;
  
  public static final int drawableIdL0 = 0x7f080218;
  
  /**
   * Gaps between neighbouring values, such as 0x7f08016b for L and 0x7f0801a5 for M, are ids that
   * this class does not name. Only named ids can be reached through it.
   */
  public static final int drawableIdM = 0x7f0801a5;
  
  public static final int drawableIdM0 = 0x7f08021b;
  
  public static final int drawableIdN = 0x7f0801a6;
  
  public static final int drawableIdN0 = 0x7f08021e;
  
  public static final int drawableIdO = 0x7f0801a8;
  
  public static final int drawableIdO0 = 0x7f080220;
  
  public static final int drawableIdP = 0x7f0801a9;
  
  public static final int drawableIdP0 = 0x7f080223;
  
  public static final int drawableIdQ = 0x7f0801ad;
  
  public static final int drawableIdQ0 = 0x7f080224;
  
  public static final int drawableIdR = 0x7f0801ae;
  
  public static final int drawableIdR0 = 0x7f080226;
  
  public static final int drawableIdS = 0x7f0801b0;
  
  public static final int drawableIdS0 = 0x7f080228;
  
  public static final int drawableIdT = 0x7f0801b1;
  
  public static final int drawableIdT0 = 0x7f080234;
  
  public static final int drawableIdU = 0x7f0801b2;
  
  public static final int drawableIdU0 = 0x7f080268;
  
  public static final int drawableIdV = 0x7f0801b3;
  
  public static final int drawableIdV0 = 0x7f080269;
  
  public static final int drawableIdW = 0x7f0801b4;
  
  public static final int drawableIdW0 = 0x7f08026a;
  
  public static final int drawableIdX = 0x7f0801b5;
  
  public static final int drawableIdX0 = 0x7f08026c;
  
  public static final int drawableIdY = 0x7f0801b6;
  
  public static final int drawableIdY0 = 0x7f08026d;
  
  /**
   * drawableIdZ, 0x7f0801b7, is exactly one below drawableIdLowerA0, 0x7f0801b8. That is the
   * boundary between the plain and Lower 0 series.
   */
  public static final int drawableIdZ = 0x7f0801b7;
  
  public static final int drawableIdZ0 = 0x7f08026f;
  
  /**
   * The series never overlap. Lower runs from 0x7f08005d to 0x7f0800f5, then plain from 0x7f080102
   * to 0x7f0801b7, Lower 0 from 0x7f0801b8 to 0x7f0801fb, plain 0 from 0x7f0801fe to 0x7f08026f,
   * and Lower 1 from 0x7f080270 to 0x7f0802b0, so no two literals share a value.
   */
  public static final int drawableIdLowerA = 0x7f08005d;
  
  public static final int drawableIdLowerA0 = 0x7f0801b8;
  
  /**
   * The 1 series exists only for Lower names and ends at LowerU1. LowerV to LowerZ have a plain
   * and a 0 entry but no 1 entry.
   */
  public static final int drawableIdLowerA1 = 0x7f080270;
  
  public static final int drawableIdLowerB = 0x7f08005e;
  
  public static final int drawableIdLowerB0 = 0x7f0801b9;
  
  public static final int drawableIdLowerB1 = 0x7f08027f;
  
  public static final int drawableIdLowerC = 0x7f080063;
  
  public static final int drawableIdLowerC0 = 0x7f0801ba;
  
  public static final int drawableIdLowerC1 = 0x7f080280;
  
  public static final int drawableIdLowerD = 0x7f080064;
  
  public static final int drawableIdLowerD0 = 0x7f0801bb;
  
  public static final int drawableIdLowerD1 = 0x7f080286;
  
  public static final int drawableIdLowerE = 0x7f080065;
  
  public static final int drawableIdLowerE0 = 0x7f0801bd;
  
  public static final int drawableIdLowerE1 = 0x7f080288;
  
  public static final int drawableIdLowerF = 0x7f080066;
  
  public static final int drawableIdLowerF0 = 0x7f0801c2;
  
  public static final int drawableIdLowerF1 = 0x7f080289;
  
  public static final int drawableIdLowerG = 0x7f080068;
  
  public static final int drawableIdLowerG0 = 0x7f0801ca;
  
  public static final int drawableIdLowerG1 = 0x7f08028e;
  
  public static final int drawableIdLowerH = 0x7f080069;
  
  public static final int drawableIdLowerH0 = 0x7f0801cb;
  
  public static final int drawableIdLowerH1 = 0x7f08028f;
  
  public static final int drawableIdLowerI = 0x7f08006a;
  
  public static final int drawableIdLowerI0 = 0x7f0801d1;
  
  public static final int drawableIdLowerI1 = 0x7f080290;
  
  public static final int drawableIdLowerJ = 0x7f08006b;
  
  public static final int drawableIdLowerJ0 = 0x7f0801d3;
  
  public static final int drawableIdLowerJ1 = 0x7f080291;
  
  public static final int drawableIdLowerK = 0x7f08006e;
  
  public static final int drawableIdLowerK0 = 0x7f0801d6;
  
  public static final int drawableIdLowerK1 = 0x7f080292;
  
  public static final int drawableIdLowerL = 0x7f08006f;
  
  public static final int drawableIdLowerL0 = 0x7f0801d7;
  
  public static final int drawableIdLowerL1 = 0x7f080293;
  
  public static final int drawableIdLowerM = 0x7f080074;
  
  public static final int drawableIdLowerM0 = 0x7f0801da;
  
  public static final int drawableIdLowerM1 = 0x7f080294;
  
  public static final int drawableIdLowerN = 0x7f080075;
  
  public static final int drawableIdLowerN0 = 0x7f0801db;
  
  public static final int drawableIdLowerN1 = 0x7f080295;
  
  public static final int drawableIdLowerO = 0x7f080077;
  
  public static final int drawableIdLowerO0 = 0x7f0801dc;
  
  public static final int drawableIdLowerO1 = 0x7f080299;
  
  public static final int drawableIdLowerP = 0x7f08007a;
  
  public static final int drawableIdLowerP0 = 0x7f0801dd;
  
  public static final int drawableIdLowerP1 = 0x7f08029d;
  
  public static final int drawableIdLowerQ = 0x7f0800b5;
  
  public static final int drawableIdLowerQ0 = 0x7f0801de;
  
  public static final int drawableIdLowerQ1 = 0x7f0802a3;
  
  public static final int drawableIdLowerR = 0x7f0800b9;
  
  public static final int drawableIdLowerR0 = 0x7f0801e0;
  
  public static final int drawableIdLowerR1 = 0x7f0802a6;
  
  public static final int drawableIdLowerS = 0x7f0800ea;
  
  public static final int drawableIdLowerS0 = 0x7f0801f0;
  
  public static final int drawableIdLowerS1 = 0x7f0802a8;
  
  public static final int drawableIdLowerT = 0x7f0800eb;
  
  public static final int drawableIdLowerT0 = 0x7f0801f2;
  
  public static final int drawableIdLowerT1 = 0x7f0802aa;
  
  public static final int drawableIdLowerU = 0x7f0800ed;
  
  public static final int drawableIdLowerU0 = 0x7f0801f3;
  
  public static final int drawableIdLowerU1 = 0x7f0802b0;
  
  public static final int drawableIdLowerV = 0x7f0800f0;
  
  public static final int drawableIdLowerV0 = 0x7f0801f4;
  
  public static final int drawableIdLowerW = 0x7f0800f1;
  
  public static final int drawableIdLowerW0 = 0x7f0801f5;
  
  public static final int drawableIdLowerX = 0x7f0800f2;
  
  public static final int drawableIdLowerX0 = 0x7f0801f6;
  
  public static final int drawableIdLowerY = 0x7f0800f4;
  
  public static final int drawableIdLowerY0 = 0x7f0801f8;
  
  public static final int drawableIdLowerZ = 0x7f0800f5;
  
  public static final int drawableIdLowerZ0 = 0x7f0801fb;

  /** The followers list's empty and error art and the avatar placeholder. */
  public static final int ic_followers_error = flipboard.app.R.drawable.ic_followers_error;

  public static final int ic_followers_empty = flipboard.app.R.drawable.ic_followers_empty;

  public static final int avatar_placeholder = flipboard.app.R.drawable.avatar_placeholder;
    // Names the code uses for entries of the one holder, AppResources.
    public static final int brickForeground = AppResources.DrawableResIds.brickForeground;
    public static final int brickPlaceholder = AppResources.DrawableResIds.brickPlaceholder;
    public static final int pagebox_icon = AppResources.DrawableResIds.pagebox_icon;
    public static final int tab_background = AppResources.DrawableResIds.tab_background;
}
