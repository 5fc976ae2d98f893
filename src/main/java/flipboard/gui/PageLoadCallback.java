/*
 * Receives the result of one section-list page request and posts the handling to the main thread:
 * AddItemsRunnable on success, ResetPageKeyRunnable on error.
 */
package flipboard.gui;

import flipboard.model.SectionListResult;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;

class PageLoadCallback implements AccountStore.SectionListCallback {

    final ContentDrawerView owner;
    final ContentDrawerAdapter adapter;
    /**
     * Key this request used; restored on the owner after an error so the same page can load again.
     */
    final String pageKey;
    public PageLoadCallback(ContentDrawerView owner, ContentDrawerAdapter adapter, String pageKey) {
        this.owner = owner;
        this.adapter = adapter;
        this.pageKey = pageKey;
    }

    @Override
    public void onResult(SectionListResult result) {
        FlipboardManager.getInstance().runOnMainThread(new AddItemsRunnable(this, result));
    }

    @Override
    public void onError(String string) {
        FlipboardManager.getInstance().runOnMainThread(new ResetPageKeyRunnable(this));
    }
}
