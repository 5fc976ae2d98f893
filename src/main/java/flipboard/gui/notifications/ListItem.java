/*
 * Row model for a notifications list: type 0 wraps a feed item, type 2 is a loading row and type 4
 * an error row. The constructor is private, so every instance comes from these factories, and each
 * of them leaves label null.
 */
package flipboard.gui.notifications;

import flipboard.model.FeedItem;

public class ListItem {
    public final int type;
    public final FeedItem item;
    public final String label;

    private ListItem(int type, FeedItem item, String label) {
        this.type = type;
        this.item = item;
        this.label = label;
    }

    public static ListItem forItem(FeedItem item) {
        return new ListItem(0, item, null);
    }

    public static ListItem forLoading() {
        return new ListItem(2, null, null);
    }

    public static ListItem forError() {
        return new ListItem(4, null, null);
    }
}
