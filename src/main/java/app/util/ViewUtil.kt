package app.util

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/**
 * The height of the system status bar, or 0 when the platform defines none.
 */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/**
 * Puts into [out] the position of [view]'s top left corner relative to [ancestor]'s.
 */
fun getLocationRelativeTo(view: View, ancestor: View, out: IntArray) {
    val ancestorLocation = IntArray(2)
    ancestor.getLocationInWindow(ancestorLocation)
    view.getLocationInWindow(out)
    out[0] -= ancestorLocation[0]
    out[1] -= ancestorLocation[1]
}

/**
 * Whether [event], in the coordinates of the view receiving it, falls inside [rect].
 */
fun isWithinRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.x.toInt(), event.y.toInt())

/**
 * Whether [event], in the coordinates of [view]'s parent, falls on [view].
 */
fun touchOnView(event: MotionEvent, view: View): Boolean {
    val bounds = Rect()
    view.getHitRect(bounds)
    return bounds.contains(event.x.toInt(), event.y.toInt())
}
