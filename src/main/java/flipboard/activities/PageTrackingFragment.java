/*
 * Reports a page as becoming active or inactive by combining the fragment lifecycle with the
 * user-visible hint of the fragment and of its parent. Each reported change switches the active
 * state of the whole content view tree. Lifecycle callbacks pass true to the tracked methods and
 * visibility changes pass false, so overrides can tell the two sources apart.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.ViewTreeUtil;
import flipboard.util.FlipLog;

public abstract class PageTrackingFragment extends LifecycleFragment {

    private static final FlipLog log = FlipLog.getLogger("pages");
    private final String tag = getClass().getSimpleName();
    /**
     * Starts true, so a fragment whose hint is never set is tracked as visible.
     */
    private boolean userVisible = true;

    public void onResumeTracked(boolean isResuming) {
        log.debug("> %s , isResuming: %s", tag, isResuming);
        View contentView = getView();
        if (contentView != null) {
            ViewTreeUtil.setActiveRecursive(contentView, true);
        }
    }

    public void onPauseTracked(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", tag, isPausing);
        View contentView = getView();
        if (contentView != null) {
            ViewTreeUtil.setActiveRecursive(contentView, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final Fragment parent = getParentFragment();
        // A null parent counts as visible, while a parent whose hint is false suppresses tracking;
        // the condition matches onResume.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onPauseTracked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onResumeTracked(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes are reported only while the page is resumed. The flag is stored
        // afterwards, so later lifecycle events use the new value.
        if (isResumed()) {
            if (isVisibleToUser) {
                onResumeTracked(false);
            } else {
                onPauseTracked(false);
            }
        }
        userVisible = isVisibleToUser;
    }
}
