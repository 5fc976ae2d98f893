package flipboard.util

import android.view.MotionEvent
import android.view.View

/**
 * Shrinks [view] to [scale] of its size while it is pressed and brings it back when the touch
 * ends, each in [durationMs] milliseconds.
 */
class TouchScaleHelper(private val view: View, private val scale: Float, private val durationMs: Long) {
    fun handleTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> animateTo(scale)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animateTo(1f)
        }
    }

    private fun animateTo(target: Float) {
        view.animate().scaleX(target).scaleY(target).setDuration(durationMs).start()
    }
}
