/*
 * Holds twelve int arrays of attribute ids and many small int constants from 0 to 20, each of
 * which fits the index range of at least one array. Every array lists its entries in ascending
 * order. The int constants are literals, so they are compile-time constants copied into the
 * classes that read them, while the arrays are built once when this class initializes.
 */
package app.resources;

public final class AttrResIds {
  /**
   * A single-entry array, so only index 0 is in range. styleableF below is the same size.
   */
  public static final int[] styleableA = {
    0x7f0403d3
  };
  
  /**
   * Index 15 is past the end of every array except the 21-entry styleableQ, so using it with any
   * other array throws ArrayIndexOutOfBoundsException.
   */
  public static final int attrA = 0x0000000f;
  
  /**
   * Four entries, so indexes 0 to 3 are valid. Inserting an entry anywhere except the end shifts
   * every later slot, and with it the meaning of each index used on this array.
   */
  public static final int[] styleableC = {
    0x7f040264, 0x7f04026e, 0x7f040279, 0x7f040281
  };
  
  public static final int attrB = 0x00000010;
  
  public static final int attrC = 0x00000011;
  
  public static final int attrD = 0x00000013;
  
  /**
   * Index 20 is the last slot of styleableQ, whose 21 entries run from 0 to 20.
   */
  public static final int attrE = 0x00000014;
  
  /**
   * Its first entry, 0x7f040268, is also the sixth entry of styleableUpperH. Each array literal is
   * a separate array, so editing one leaves the other unchanged.
   */
  public static final int[] styleableH = {
    0x7f040268, 0x7f0403c9, 0x7f0403d5
  };
  
  public static final int attrG = 0x00000000;
  
  public static final int[] styleableL = {
    0x7f040042, 0x7f040156, 0x7f0402eb, 0x7f040349
  };
  
  /**
   * attrI to attrQ take the nine consecutive values 0 to 8. Only styleableQ, styleableV and
   * styleableUpperH have nine or more entries, so only those accept all of them.
   */
  public static final int attrI = 0x00000000;
  
  public static final int attrJ = 0x00000001;
  
  public static final int attrK = 0x00000002;
  
  public static final int attrL = 0x00000003;
  
  public static final int attrM = 0x00000004;
  
  public static final int attrN = 0x00000005;
  
  public static final int attrO = 0x00000006;
  
  public static final int attrP = 0x00000007;
  
  public static final int attrQ = 0x00000008;
  
  /**
   * The longest array, with twenty-one entries. The first seventeen share one high part and the
   * last four another, and ascending order holds across the change.
   */
  public static final int[] styleableQ = {
    0x01010095, 0x01010098, 0x010100af, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x0101014f, 0x01010153, 
    0x01010154, 0x01010156, 0x01010161, 0x01010162, 0x01010163, 0x01010164, 0x01010218, 0x7f0401f3, 0x7f040206, 0x7f040288, 
    0x7f04043f
  };
  
  public static final int attrS = 0x00000000;
  
  public static final int attrT = 0x00000001;
  
  public static final int attrU = 0x00000002;
  
  /**
   * The same id, 0x7f0401f3, sits at index 0 here, index 17 in styleableQ and index 8 in
   * styleableV. A position has meaning only within the array it is applied to.
   */
  public static final int[] styleableF = {
    0x7f0401f3
  };
  
  public static final int[] styleableUpperH = {
    0x7f040140, 0x7f04017e, 0x7f040180, 0x7f040182, 0x7f04020f, 0x7f040268, 0x7f0403cc, 0x7f040435, 0x7f040484
  };
  
  public static final int attrW = 0x00000000;
  
  public static final int[] styleableR = {
    0x7f040000, 0x7f040001, 0x7f04003f
  };
  
  public static final int attrX = 0x00000001;
  
  public static final int attrY = 0x00000002;
  
  public static final int attrZ = 0x00000003;
  
  public static final int attrLowerA0 = 0x00000004;
  
  /**
   * Fourteen entries, so indexes 0 to 13 are valid. attrLowerJ0, at 13, is the last slot that
   * fits, while attrLowerZ, at 14, already falls outside.
   */
  public static final int[] styleableV = {
    0x01010095, 0x01010098, 0x01010119, 0x0101014f, 0x01010171, 0x0101038c, 0x7f040055, 0x7f0400cc, 0x7f0401f3, 0x7f04024f, 
    0x7f040254, 0x7f040256, 0x7f0403a3, 0x7f040493
  };
  
  public static final int attrLowerB = 0x00000000;
  
  public static final int attrLowerB0 = 0x00000005;
  
  public static final int attrLowerC0 = 0x00000006;
  
  public static final int attrLowerD = 0x00000000;
  
  public static final int attrLowerD0 = 0x00000007;
  
  public static final int attrLowerE = 0x00000001;
  
  public static final int attrLowerE0 = 0x00000008;
  
  public static final int attrLowerF = 0x00000002;
  
  public static final int attrLowerF0 = 0x00000009;
  
  public static final int attrLowerG = 0x00000003;
  
  public static final int attrLowerG0 = 0x0000000a;
  
  /**
   * Three entries, so only indexes 0 to 2 are valid.
   */
  public static final int[] styleableK0 = {
    0x01010119, 0x01010198, 0x7f0404af
  };
  
  public static final int attrLowerH0 = 0x0000000b;
  
  public static final int attrLowerI = 0x00000000;
  
  public static final int attrLowerI0 = 0x0000000c;
  
  public static final int attrLowerJ = 0x00000001;
  
  public static final int attrLowerJ0 = 0x0000000d;
  
  public static final int attrLowerK = 0x00000002;
  
  /**
   * Written in decimal, but it is the same 0 as attrG, attrI and the other zero constants.
   * Repeated values do not clash, because each index is read against its own array.
   */
  public static final int attrLowerL0 = 0;
  
  public static final int attrLowerM = 0x00000000;
  
  public static final int attrLowerM0 = 0x00000001;
  
  public static final int attrLowerN = 0x00000001;
  
  public static final int attrLowerN0 = 0x00000002;
  
  public static final int attrLowerO = 0x00000002;
  
  public static final int attrLowerP = 0x00000003;
  
  public static final int attrLowerP0 = 0x00000000;
  
  public static final int attrLowerQ0 = 0x00000001;
  
  public static final int[] styleableO0 = {
    0x01010095, 0x7f040269, 0x7f0403be, 0x7f0404ab, 0x7f0404ac
  };
  
  public static final int attrLowerR = 0x00000000;
  
  public static final int attrLowerR0 = 0x00000002;
  
  public static final int attrLowerS = 0x00000001;
  
  public static final int attrLowerS0 = 0x00000003;
  
  public static final int attrLowerT = 0x00000008;
  
  public static final int attrLowerT0 = 0x00000004;
  
  public static final int attrLowerU = 0x00000009;
  
  public static final int attrLowerV = 0x0000000a;
  
  public static final int attrLowerV0 = 0x00000000;
  
  public static final int attrLowerW = 0x0000000b;
  
  public static final int attrLowerW0 = 0x00000001;
  
  public static final int attrLowerX = 0x0000000c;
  
  public static final int attrLowerX0 = 0x00000002;
  
  public static final int attrLowerY = 0x0000000d;
  
  public static final int attrLowerY0 = 0x00000003;
  
  public static final int attrLowerZ = 0x0000000e;
  
  public static final int attrLowerZ0 = 0x00000004;
  
  /**
   * Five entries in ascending order, so indexes 0 to 4 are valid.
   */
  public static final int[] styleableU0 = {
    0x7f0401d1, 0x7f04037e, 0x7f04037f, 0x7f0404a4, 0x7f0404a5
  };
}
