package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineShareSheet

/**
 * Turns the share sheet's dismiss into the bottom sheet.s expandSheet() call.
 */
internal class BottomSheetCollapseListener constructor(private val activity: FlipboardActivity) : MagazineShareSheet.DismissListener {

    override fun onDismiss() {
        activity.bottomSheetLayout.expandSheet()
    }
}
