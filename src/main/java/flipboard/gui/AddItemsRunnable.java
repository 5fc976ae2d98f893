/*
 * Applies a loaded page on the main thread: each item is appended to the drawer adapter, and the
 * loading placeholder is removed.
 */
package flipboard.gui;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;

class AddItemsRunnable implements Runnable {

    final SectionListResult result;
    final PageLoadCallback callback;

    public AddItemsRunnable(PageLoadCallback callback, SectionListResult result) {
        this.result = result;
        this.callback = callback;
    }

    public void run() {
        if (result.getItems() != null) {
            for (ContentDrawerListItem item : result.getItems()) {
                callback.adapter.addItem(item);
            }
            callback.adapter.removePlaceholderItem();
        }
        // A null next key leaves paging stopped, since onScroll only loads while pageKey is set.
        callback.owner.pageKey = result.pageKey;
    }
}
