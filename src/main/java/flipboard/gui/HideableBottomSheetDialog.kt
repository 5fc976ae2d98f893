package flipboard.gui

import android.content.Context
import app.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A [BottomSheetDialog] that supports toggling the hideable behavior of the sheet.
 */
class HideableBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetDialog) :
        BottomSheetDialog(context, theme) {

    // Hideable by default.
    private var hideable: Boolean = true

    /**
     * Sets whether the bottom sheet should be hideable.
     */
    fun setHideable(hideable: Boolean) {
        this.hideable = hideable
        // Applies the flag to the sheet behavior right away.
        behavior.isHideable = hideable
    }

    /**
     * Overrides the cancelable state, then restores the hideable state.
     */
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // Setting cancelable on the base dialog also changes hideable, so the stored value is
        // applied again afterwards.
        behavior.isHideable = hideable
    }
}
