/*
 * Gives short names to resource ids, mostly as int literals, plus six names whose values come from
 * AppResources.ResIds. The literals are compile-time constants copied into each class that reads
 * them, so changing one needs those classes rebuilt. The six aliases are evaluated when this class
 * initializes, unless their sources are constants themselves.
 */
package app.resources;

import app.AppResources;

public final class ResIds {
    /**
     * The literal names form five series that share letters: plain (A to Z), 0-suffixed, Lower,
     * Lower 0-suffixed and Lower 1-suffixed. Within each series the values rise strictly from the
     * first letter to the last.
     */
    public static final int resIdA = 0x7f07012d;

    /**
     * Declared next to resIdA, but its value belongs to the later 0 series. Source order does not
     * follow value order.
     */
    public static final int resIdA0 = 0x7f0702d7;

    public static final int resIdB = 0x7f07012e;

    public static final int resIdB0 = 0x7f0702d8;

    public static final int resIdC = 0x7f07012f;

    public static final int resIdC0 = 0x7f0702d9;

    public static final int resIdD = 0x7f070137;

    public static final int resIdD0 = 0x7f0702da;

    public static final int resIdE = 0x7f070138;

    public static final int resIdE0 = 0x7f0702db;

    public static final int resIdF = 0x7f070139;

    public static final int resIdF0 = 0x7f0702dc;

    public static final int resIdG = 0x7f07013b;

    public static final int resIdG0 = 0x7f0702dd;

    public static final int resIdH = 0x7f07013d;

    public static final int resIdH0 = 0x7f0702de;

    public static final int resIdI = 0x7f07013e;

    public static final int resIdI0 = 0x7f0702df;

    public static final int resIdJ = 0x7f07013f;

    public static final int resIdJ0 = 0x7f0702e0;

    public static final int resIdK = 0x7f070141;

    public static final int resIdK0 = 0x7f0702e1;

    public static final int resIdL = 0x7f070178;

    public static final int resIdL0 = 0x7f0702e2;

    public static final int resIdM = 0x7f070179;

    public static final int resIdM0 = 0x7f0702e3;

    public static final int resIdN = 0x7f07017a;

    public static final int resIdN0 = 0x7f0702ed;

    public static final int resIdO = 0x7f07017b;

    public static final int resIdO0 = 0x7f0702ee;

    public static final int resIdP = 0x7f07017d;

    public static final int resIdP0 = 0x7f0702f9;

    public static final int resIdQ = 0x7f07017e;

    public static final int resIdQ0 = 0x7f0702fa;

    public static final int resIdR = 0x7f07017f;

    public static final int resIdR0 = 0x7f0702fb;

    public static final int resIdS = 0x7f070180;

    public static final int resIdS0 = 0x7f0702fc;

    /**
     * The step from resIdT, 0x7f0701b6, to resIdU, 0x7f070271, is the widest in the plain series,
     * and no literal in this class falls between those two values.
     */
    public static final int resIdT = 0x7f0701b6;

    public static final int resIdT0 = 0x7f0702fd;

    public static final int resIdU = 0x7f070271;

    public static final int resIdU0 = 0x7f0702fe;

    public static final int resIdV = 0x7f070282;

    public static final int resIdV0 = 0x7f0702ff;

    public static final int resIdW = 0x7f070284;

    public static final int resIdW0 = 0x7f070301;

    public static final int resIdX = 0x7f070285;

    public static final int resIdX0 = 0x7f070304;

    public static final int resIdY = 0x7f070286;

    public static final int resIdY0 = 0x7f070309;

    public static final int resIdZ = 0x7f070287;

    public static final int resIdZ0 = 0x7f07030c;

    /**
     * The series never overlap. Lower runs from 0x7f07005f to 0x7f07012b, then plain from
     * 0x7f07012d to 0x7f070287, Lower 0 from 0x7f07028a to 0x7f0702d5, plain 0 from 0x7f0702d7 to
     * 0x7f07030c, and Lower 1 from 0x7f07030f to 0x7f07033d, so no two literals share a value.
     */
    public static final int resIdLowerA = 0x7f07005f;

    public static final int resIdLowerA0 = 0x7f07028a;

    /**
     * The 1 series runs only from LowerA1 to LowerN1. From LowerO on, each letter has only a plain
     * and a 0 entry.
     */
    public static final int resIdLowerA1 = 0x7f07030f;

    public static final int resIdLowerB = 0x7f070068;

    public static final int resIdLowerB0 = 0x7f070292;

    public static final int resIdLowerB1 = 0x7f07031c;

    public static final int resIdLowerC = 0x7f070069;

    public static final int resIdLowerC0 = 0x7f070293;

    public static final int resIdLowerC1 = 0x7f070321;

    public static final int resIdLowerD = 0x7f07006c;

    public static final int resIdLowerD0 = 0x7f070294;

    public static final int resIdLowerD1 = 0x7f07032b;

    public static final int resIdLowerE = 0x7f07006f;

    public static final int resIdLowerE0 = 0x7f070295;

    public static final int resIdLowerE1 = 0x7f07032c;

    public static final int resIdLowerF = 0x7f070070;

    public static final int resIdLowerF0 = 0x7f07029c;

    public static final int resIdLowerF1 = 0x7f070335;

    public static final int resIdLowerG = 0x7f070073;

    public static final int resIdLowerG0 = 0x7f07029d;

    public static final int resIdLowerG1 = 0x7f070336;

    public static final int resIdLowerH = 0x7f070075;

    public static final int resIdLowerH0 = 0x7f07029e;

    public static final int resIdLowerH1 = 0x7f070337;

    public static final int resIdLowerI = 0x7f070077;

    public static final int resIdLowerI0 = 0x7f0702a1;

    public static final int resIdLowerI1 = 0x7f070338;

    public static final int resIdLowerJ = 0x7f070089;

    public static final int resIdLowerJ0 = 0x7f0702a6;

    public static final int resIdLowerJ1 = 0x7f070339;

    public static final int resIdLowerK = 0x7f070093;

    public static final int resIdLowerK0 = 0x7f0702a7;

    public static final int resIdLowerK1 = 0x7f07033a;

    public static final int resIdLowerL = 0x7f0700a6;

    public static final int resIdLowerL0 = 0x7f0702b7;

    public static final int resIdLowerL1 = 0x7f07033b;

    public static final int resIdLowerM = 0x7f0700a7;

    public static final int resIdLowerM0 = 0x7f0702ba;

    public static final int resIdLowerM1 = 0x7f07033c;

    public static final int resIdLowerN = 0x7f0700a8;

    public static final int resIdLowerN0 = 0x7f0702bb;

    public static final int resIdLowerN1 = 0x7f07033d;

    public static final int resIdLowerO = 0x7f0700b4;

    public static final int resIdLowerO0 = 0x7f0702be;

    public static final int resIdLowerP = 0x7f0700b7;

    public static final int resIdLowerP0 = 0x7f0702c2;

    public static final int resIdLowerQ = 0x7f0700ba;

    public static final int resIdLowerQ0 = 0x7f0702c3;

    public static final int resIdLowerR = 0x7f0700bb;

    public static final int resIdLowerR0 = 0x7f0702c7;

    public static final int resIdLowerS = 0x7f0700bc;

    public static final int resIdLowerS0 = 0x7f0702c9;

    public static final int resIdLowerT = 0x7f0700c2;

    public static final int resIdLowerT0 = 0x7f0702ca;

    public static final int resIdLowerU = 0x7f0700f9;

    public static final int resIdLowerU0 = 0x7f0702cb;

    public static final int resIdLowerV = 0x7f07011d;

    public static final int resIdLowerV0 = 0x7f0702cc;

    public static final int resIdLowerW = 0x7f07011e;

    public static final int resIdLowerW0 = 0x7f0702ce;

    public static final int resIdLowerX = 0x7f07011f;

    public static final int resIdLowerX0 = 0x7f0702d2;

    public static final int resIdLowerY = 0x7f070124;

    public static final int resIdLowerY0 = 0x7f0702d3;

    public static final int resIdLowerZ = 0x7f07012b;

    /**
     * resIdLowerZ0, 0x7f0702d5, sits just below resIdA0, 0x7f0702d7, at the boundary between the
     * Lower 0 and plain 0 series.
     */
    public static final int resIdLowerZ0 = 0x7f0702d5;

    // Names the code uses for entries of the one holder, AppResources.
    public static final int carouselTopPadding = AppResources.ResIds.carouselTopPadding;
    public static final int comment_edit_padding_right = AppResources.ResIds.comment_edit_padding_right;
    public static final int drawerIconSize = AppResources.ResIds.drawerIconSize;
    public static final int sectionIconSize = AppResources.ResIds.sectionIconSize;
    public static final int tab_horizontal_padding = AppResources.ResIds.tab_horizontal_padding;
    public static final int tripleBrickSpacing = AppResources.ResIds.tripleBrickSpacing;
}
