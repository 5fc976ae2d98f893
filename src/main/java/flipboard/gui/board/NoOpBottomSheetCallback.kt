/*
 * A bottom sheet view transformer whose transform step is empty, so sheet movement never changes
 * the view.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.BaseViewTransformer

class NoOpBottomSheetCallback : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, bottomSheetLayout: BottomSheetLayout, view: View) {}
}
