/*
 * Holds two integer arrays of resource ids, each with named index constants for its positions:
 * styleIndex0 to styleIndex4 address styleResourceIds, and secondStyleIndex0 and secondStyleIndex1
 * address secondStyleResourceIds.
 */
package flipboard.gui;

public final class StyleableIds {
    public static final int styleIndex0 = 0;
    public static final int styleIndex1 = 1;
    public static final int styleIndex2 = 2;
    public static final int styleIndex3 = 3;
    public static final int styleIndex4 = 4;
    public static final int[] styleResourceIds = {2130968786, 2130968793, 2130968935, 2130969490, 2130969573};
    public static final int secondStyleIndex0 = 0;
    public static final int secondStyleIndex1 = 1;
    public static final int[] secondStyleResourceIds = {2130968873, 2130969180};

}
