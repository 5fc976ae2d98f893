/*
 * Short names for view ids: brick, column, follow, subhead, guide-switch and other layout parts.
 * Each field takes the value of the same-named entry of AppResources.IdRes, so code may write
 * either name for one id.
 */
package app.resources;

import app.AppResources;

/**
 * The resource ids the code names as IdRes: the entries of AppResources.IdRes, the one holder.
 */
public final class IdRes {
    /**
     * Private and empty, so no instance is made; only the static ids are used.
     */
    private IdRes() {
    }

    /**
     * Fields are in alphabetical order, not grouped by layout, so related ids sit apart, such as
     * primaryColumn, secondaryColumn and tertiaryColumn. A name that AppResources.IdRes lacks
     * fails compilation here.
     */
    public static final int brickAuthor = AppResources.IdRes.brickAuthor;
    public static final int brickDivider = AppResources.IdRes.brickDivider;
    public static final int brickImage = AppResources.IdRes.brickImage;
    public static final int brickTitle = AppResources.IdRes.brickTitle;
    public static final int brickVideoIcon = AppResources.IdRes.brickVideoIcon;
    public static final int columnContainer = AppResources.IdRes.columnContainer;
    public static final int description = AppResources.IdRes.description;
    public static final int followButton = AppResources.IdRes.followButton;
    public static final int followContainer = AppResources.IdRes.followContainer;
    public static final int guideSwitchRoot = AppResources.IdRes.guideSwitchRoot;
    public static final int headerTitle = AppResources.IdRes.headerTitle;
    public static final int icon = AppResources.IdRes.icon;
    public static final int primaryColumn = AppResources.IdRes.primaryColumn;
    public static final int rowContainer = AppResources.IdRes.rowContainer;
    public static final int secondaryColumn = AppResources.IdRes.secondaryColumn;
    public static final int serviceIcon = AppResources.IdRes.serviceIcon;
    public static final int subheadContainer = AppResources.IdRes.subheadContainer;
    public static final int subheadText = AppResources.IdRes.subheadText;
    public static final int switcherButton = AppResources.IdRes.switcherButton;
    public static final int tertiaryColumn = AppResources.IdRes.tertiaryColumn;
    public static final int title = AppResources.IdRes.title;
    public static final int titleSuffix = AppResources.IdRes.titleSuffix;
    public static final int unreadCount = AppResources.IdRes.unreadCount;
    public static final int verifiedBadge = AppResources.IdRes.verifiedBadge;
}
