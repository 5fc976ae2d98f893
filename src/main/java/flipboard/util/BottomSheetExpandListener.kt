package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineShareSheet

/**
 * Turns the share sheet's done event into the bottom sheet.s dismissSheet() call.
 */
internal class BottomSheetExpandListener constructor(private val activity: FlipboardActivity) : MagazineShareSheet.DoneListener {

    override fun onDone() {
        activity.bottomSheetLayout.dismissSheet()
    }
}
