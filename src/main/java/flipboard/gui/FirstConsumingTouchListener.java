/*
 * Shares one touch stream between several listeners: at each ACTION_DOWN the event is offered to
 * the listeners in order until one returns true, and that listener then gets every later event of
 * the gesture while all the others get a single ACTION_CANCEL copy. While no listener has claimed
 * the gesture, each later event is offered to all of them again.
 */
package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Hands a touch sequence to the first listener that consumes it and sends a cancel to the others.
 */
public class FirstConsumingTouchListener implements OnTouchListener {
    private OnTouchListener currentListener;
    private OnTouchListener[] listeners;

    public FirstConsumingTouchListener(OnTouchListener... listeners) {
        this.listeners = listeners;
    }

    private void cancelOthers(View v, MotionEvent event) {
        // A copy, so the event handed to this listener keeps its own action; the copy is recycled
        // once the other listeners have seen it.
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

        for (OnTouchListener listener : this.listeners) {
            if (listener != currentListener) {
                listener.onTouch(v, cancelEvent);
            }
        }
        cancelEvent.recycle();
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            currentListener = null;
        }

        if (currentListener == null) {
            for (OnTouchListener listener : listeners) {
                if (listener.onTouch(v, event)) {
                    currentListener = listener;
                    cancelOthers(v, event);
                    break;
                }
            }
        } else {
            currentListener.onTouch(v, event);
        }

        // True while a listener owns the gesture, whatever that listener itself returned for this
        // event.
        return currentListener != null;
    }
}
