/*
 * A ViewPager that, when sync is enabled, repeats its page changes and touch events on a partner
 * pager set through setViewPager. Before forwarding it sets suppressSync on the partner and clears
 * it afterwards, so the partner handles the call only for itself and does not forward it back; two
 * pagers pointing at each other therefore do not recurse. The partner is used without a null
 * check, so setViewPager must run before setSyncEnabled(true).
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SyncedViewPager extends ViewPager {
    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean suppressSync;
    private boolean syncEnabled;
    private SyncedViewPager syncTarget;

    private void setSuppressSync(boolean suppressSync) {
        this.suppressSync = suppressSync;
    }
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (!suppressSync && syncEnabled) {
            syncTarget.setSuppressSync(true);
            syncTarget.setCurrentItem(item, smoothScroll);
            syncTarget.setSuppressSync(false);
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch events reach the partner before this pager handles them, and only this pager's own
        // result is returned.
        if (!suppressSync && syncEnabled) {
            syncTarget.setSuppressSync(true);
            syncTarget.onInterceptTouchEvent(ev);
            syncTarget.setSuppressSync(false);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!suppressSync && syncEnabled) {
            syncTarget.setSuppressSync(true);
            syncTarget.onTouchEvent(ev);
            syncTarget.setSuppressSync(false);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        if (!suppressSync && syncEnabled) {
            syncTarget.setSuppressSync(true);
            syncTarget.setCurrentItem(item);
            syncTarget.setSuppressSync(false);
        }
        super.setCurrentItem(item);
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public void setViewPager(SyncedViewPager targetViewPager) {
        syncTarget = targetViewPager;
    }
}
