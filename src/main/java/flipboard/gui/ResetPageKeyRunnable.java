/*
 * After a failed page load, removes the placeholder and restores the request's key so scrolling
 * retries it.
 */
package flipboard.gui;

class ResetPageKeyRunnable implements Runnable {
    final PageLoadCallback callback;

    public ResetPageKeyRunnable(PageLoadCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.adapter.removePlaceholderItem();
        callback.owner.pageKey = callback.pageKey;
    }
}
