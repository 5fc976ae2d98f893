/*
 * Reacts to bottom sheet state changes. It hides the soft keyboard whenever the sheet is not
 * expanded. Once the sheet is hidden, it unregisters itself and puts the given drawable back as
 * the view's background.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import app.util.DisplayUtil
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener constructor(
        private val activity: FlipboardActivity,
        private val view: View,
        private val drawable: Drawable) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state != BottomSheetLayout.State.EXPANDED) {
            DisplayUtil.hideSoftKeyboard(activity)
        }
        if (state == BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            view.background = drawable
        }
    }
}
