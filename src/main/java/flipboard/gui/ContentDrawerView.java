/*
 * Shows a list of drawer items with an empty-state message and busy indicator, and pages in more
 * items from the account store. Scrolling to the end sends the stored pageKey with a
 * PageLoadCallback. That callback hands off to AddItemsRunnable on success or ResetPageKeyRunnable
 * on error, and both write pageKey back on the main thread, so the key also keeps loads from
 * overlapping.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.AppResources.IdRes;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Drawer view that lists content items, consumes touch events and loads further pages when scrolled to the end.
 */
public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {
    public ListView listView;
    public ContentDrawerAdapter adapter;
    public String serviceId;
    /**
     * Volatile because onScroll reads it and the load callbacks write it back; null means no
     * further page or a load in progress.
     */
    public volatile String pageKey;
    FLBusyView busyView;
    TextView emptyText;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(IdRes.content_drawer_list);
        listView.setEmptyView(findViewById(IdRes.content_drawer_empty));
        emptyText = (FLTextView) findViewById(IdRes.content_drawer_empty_text);
        busyView = (FLBusyView) findViewById(IdRes.content_drawer_busy);
        adapter = new ContentDrawerAdapter((FlipboardActivity) getContext(), null, null);
        listView.setAdapter(adapter);

        FLToolbar toolbar = (FLToolbar) findViewById(IdRes.toolbar);
    }

    public void showMessageRes(int resId, boolean isBusy) {
        showMessage(getResources().getString(resId, true, false), isBusy);
    }

    public void showMessage(final String msg, final boolean isBusy) {
        // Posted to the main thread, so this may be called from any thread.
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (emptyText != null) {
                    emptyText.setText(msg);
                    emptyText.setVisibility(VISIBLE);
                }
                if (busyView != null) {
                    busyView.setVisibility(isBusy ? VISIBLE : GONE);
                }
            }
        });
    }

    public void setHasContent(boolean hasContent) {
        return;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int visibleItemCount, int count) {
        // With first visible 10, 5 visible and 15 total, 10 + 5 >= 15 so the end is reached; an
        // empty list never counts.
        boolean reachedEnd = count > 0 && (i + visibleItemCount >= count);
        if (serviceId != null && pageKey != null && reachedEnd) {
            // Copied before clearing so the request and callback keep the key, letting
            // ResetPageKeyRunnable restore it on error.
            final String nextKey = pageKey;
            pageKey = null; // Reset the key to avoid loading it twice.
            final ContentDrawerAdapter adapter = this.adapter;
            adapter.addPlaceholderItem();
            FlipboardManager.getInstance().getAccountStore().loadSectionListPage(FlipboardManager.getInstance().getUser(), FlipboardManager.getInstance().getConfigService(serviceId), nextKey, new PageLoadCallback(this, adapter, nextKey));
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true after the default handling so touches are consumed here and never reach
        // views underneath.
        super.onTouchEvent(event);
        return true;
    }

    public void setItems(List<ContentDrawerListItem> items) {
        adapter.setItems(items);
    }

    public void setPageKey(String key) {
        pageKey = key;
        // The listener is attached only when a service id is already set, so setServiceId must
        // come before setPageKey for paging to start.
        if (serviceId != null && key != null) {
            listView.setOnScrollListener(this);
        }
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
