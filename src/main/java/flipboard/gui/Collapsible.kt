/*
 * Contract for a view whose collapse is driven by a progress value.
 */
package flipboard.gui

import android.view.View

interface Collapsible<T : View> {
    val collapseDistance: Int
    val view: T
    fun setCollapseProgress(progress: Float)
    fun setOnFloaterDismissListener(listener: OnIndexChangedListener)
}
