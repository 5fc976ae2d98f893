/*
 * Short names for the ids of item and header layouts, such as the brick, drawer, section,
 * category, guide-switcher and search-result layouts. Each field copies the same-named entry of
 * AppResources.LayoutRes, the holder that app.res.Layouts also reads.
 */
package app.resources;

import app.AppResources;

/**
 * The resource ids the code names as LayoutRes: the entries of AppResources.LayoutRes, the one holder.
 */
public final class LayoutRes {
    /**
     * Private and empty; the class is only a holder of constants.
     */
    private LayoutRes() {
    }

    public static final int allEditionsItem = AppResources.LayoutRes.allEditionsItem;
    public static final int brickItem = AppResources.LayoutRes.brickItem;
    public static final int categoryHeader = AppResources.LayoutRes.categoryHeader;
    public static final int drawerItem = AppResources.LayoutRes.drawerItem;
    public static final int guideSwitcherHeader = AppResources.LayoutRes.guideSwitcherHeader;
    public static final int guideSwitcherItem = AppResources.LayoutRes.guideSwitcherItem;
    public static final int searchResultTopHeader = AppResources.LayoutRes.searchResultTopHeader;
    public static final int sectionItem = AppResources.LayoutRes.sectionItem;
}
