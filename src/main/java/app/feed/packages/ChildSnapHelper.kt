/*
 * Picks the snap target for a RecyclerView by comparing each accepted child's center with the
 * layout's horizontal center. Flings are left to scroll normally, so a snap happens only when
 * scrolling settles. The measuring helper is cached and rebuilt whenever a different layout
 * manager is passed in.
 */
package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import kotlin.math.abs

/**
 * Snaps to the child closest to the center of the layout, considering only the children
 * accepted by [canSnapToChild]. Flinging does not snap.
 */
class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    /**
     * Cached helper tied to one layout manager instance.
     */
    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // Compares by identity, so a new layout manager, even an equal one, gets a fresh helper.
        // The helper is always horizontal.
        if (orientationHelper == null || orientationHelper?.layoutManager !== layoutManager) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return orientationHelper!!
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager.childCount == 0) {
            return null
        }
        val orientationHelper = getOrientationHelper(layoutManager)
        // With clipToPadding the center is taken within the padded area. For example,
        // startAfterPadding 16 and totalSpace 300 give 16 + 150 = 166. Otherwise it is half the
        // full end.
        val center = if (layoutManager.clipToPadding) {
            orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
        } else {
            orientationHelper.end / 2
        }
        var snapView: View? = null
        // Starting at MAX_VALUE lets the first accepted child win. The strict < below keeps the
        // earlier child on ties.
        var absDistance = Int.MAX_VALUE
        for (i in 0 until layoutManager.childCount) {

            layoutManager.getChildAt(i)?.let { child ->
                if (canSnapToChild(child)) {
                    val childCenter = orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2
                    val distance = abs(childCenter - center)
                    if (distance < absDistance) {
                        absDistance = distance
                        snapView = child
                    }
                }
            }

        }
        // Null when no child passes canSnapToChild, so no snap happens.
        return snapView
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        // Returning false tells RecyclerView the fling was not handled, so it scrolls freely.
        return false
    }
}
