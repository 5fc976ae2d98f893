package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.a_2

/**
 * Callback whose translation hook does nothing, for sheets that need a callback but no reaction to
 * sliding.
 */
class NoOpBottomSheetCallback : a_2() {
    override fun b(translation: Float, maxTranslation: Float, peekedTranslation: Float, bottomSheetLayout: BottomSheetLayout?, view: View?) {}
}
