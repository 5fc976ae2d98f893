/*
 * Times how long something stays visible: setActive turns the changes from hidden to visible and
 * back into listener calls.
 */
package flipboard.util;

import android.os.SystemClock;

import app.storage.AdSessionListener;

public class VisibilityTimer implements AdSessionListener {
    private boolean visible = false;
    private long visibleSince = 0L;

    private final VisibilityListener listener;

    public VisibilityTimer(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setActive(boolean visible) {
        // Repeated calls with the same value do nothing. Example: visible at 10000 ms elapsed and
        // hidden at 12500 reports 2500; elapsedRealtime keeps counting through deep sleep.
        if (!this.visible && visible) {
            visibleSince = SystemClock.elapsedRealtime();
            listener.onVisibleStarted();

        } else if (this.visible && !visible) {
            listener.onVisibleDuration(SystemClock.elapsedRealtime() - visibleSince);
            visibleSince = 0;
        }
        this.visible = visible;
        return visible;
    }

    public interface VisibilityListener {
        void onVisibleStarted();

        void onVisibleDuration(long ms);
    }
}
