package flipboard.gui.tabs;

/**
 * What SlidingTabLayout needs of a pager's adapter to draw its tabs: how many there are, each
 * tab's title and icon, and its type, which picks the tab's style.
 */
public interface TabAdapter {
    int getCount();

    CharSequence getPageTitle(int position);

    /** A drawable resource for the tab's icon, or 0 for none. */
    int getPageIcon(int position);

    int getItemType(int position);
}
