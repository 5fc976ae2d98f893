package flipboard.util

import android.graphics.Color
import android.view.View
import app.util.DisplayUtil
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity

/**
 * On dismiss it moves the sheet view back under the activity's content view and undoes the
 * dimming.
 */
class BottomSheetLayoutCallback constructor(
        private val activity: FlipboardActivity,
        private val sheetView: View,
        private val views: List<View>) : OnSheetDismissedListener {

    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        if (activity.contentView != sheetView) {
            DisplayUtil.reparentView(sheetView, activity.contentView, true)
        }
        for (view in views) {
            // Drops the layer type and resets alpha, so views faded by the slide callback return
            // to full opacity.
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            view.alpha = 1f
        }
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        // Removes this callback so it runs only once.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}

/**
 * Moves [view] from the parent it has into [newParent], at the end or, with [atFront] false, at the
 * back; its layout params go with it.
 */
fun DisplayUtil.reparentView(view: View, newParent: android.view.ViewGroup, atFront: Boolean) {
    if (view.parent === newParent) return
    (view.parent as? android.view.ViewGroup)?.removeView(view)
    if (atFront) newParent.addView(view) else newParent.addView(view, 0)
}
