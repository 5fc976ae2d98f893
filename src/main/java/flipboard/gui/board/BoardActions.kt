package flipboard.gui.board

import android.app.Activity
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupContributorsView
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Actions on a board or group section that open their own sheet.
 */
object BoardActions {
    /** Shows the members and experts of the group [section] in a bottom sheet. */
    @JvmStatic
    fun showMembersSheet(activity: Activity?, section: Section, navFrom: String) {
        val flipboardActivity = activity as? FlipboardActivity ?: return
        val dialog = BottomSheetDialog(flipboardActivity)
        dialog.setContentView(GroupContributorsView(flipboardActivity, section).view)
        dialog.show()
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "group_members")
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
