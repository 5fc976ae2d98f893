/*
 * A SwipeRefreshLayout whose touch handling can be switched off wholesale, and whose intercepting
 * a descendant can block for one gesture. setEnabled feeds touchEnabled, which dispatchTouchEvent
 * reads. requestDisallowInterceptTouchEvent sets disallowIntercept, which onInterceptTouchEvent
 * reads and which is cleared when the gesture ends.
 */
package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * a SwipeRefreshLayout that is controllable from outside.
 */
public class InterceptableSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean touchEnabled = true;
    private boolean disallowIntercept = false;

    public InterceptableSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While disabled, the whole subtree receives no touches, not just the refresh gesture.
        if (!touchEnabled) {
            return false;
        }
        boolean consumed = super.dispatchTouchEvent(ev);
        // Cleared after super has dispatched, so the block lasts until the current gesture is
        // lifted or cancelled.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            disallowIntercept = false;
        }

        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !disallowIntercept && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Kept here instead of passed to super, and still forwarded so ancestors also stop
        // intercepting.
        this.disallowIntercept = disallowIntercept;

        ViewParent p = getParent();
        if (p != null) {
            p.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        touchEnabled = enabled;
    }
}
