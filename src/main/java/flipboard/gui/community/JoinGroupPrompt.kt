/*
 * Shows the join flow for a group section in two steps: an alert asking whether to join, then a
 * bottom sheet that holds JoinGroupForm. Accepting the alert opens the sheet. Each alert display
 * and each button tap is logged as a usage event tagged with the section id and the caller's
 * navFrom. When the form invokes its callback, the section is marked as joined locally and events
 * are emitted on the section and user-session buses.
 */
package flipboard.gui.community

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserSessionRequest
import flipboard.toolbox.usage.UsageEvent
import app.res.R
import app.util.DisplayUtil

object JoinGroupPrompt {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = AlertDialogFragment().apply {
            setTitle(activity.getString(R.string.join_group_prompt_title, section.displayTitle))
            setPositiveButton(R.string.join_group_prompt_positive_button)
            setNegativeButton(R.string.join_group_prompt_negative_button)
            setListener(object : ActionDialogFragment() {
                override fun onPositive(dialog: DialogFragment) {
                    // The sheet opens from the fragment's own context, cast to FlipboardActivity.
                    // It gets "join_group_prompt" as its navFrom, not the caller's value.
                    showJoinBottomSheet(this@apply.context as FlipboardActivity, section, "join_group_prompt")
                    val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_join")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }
                    usage.submit()
                }

                // Declining only logs the click and changes no other state.
                override fun onNegative(dialog: DialogFragment) {
                    val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }
                    usage.submit()
                }
            })
        }

        // The display event is submitted right after show is called, whether or not the user then
        // taps a button.
        dialog.show(activity, "join_group_prompt")
        val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "join_group_prompt")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }
        usage.submit()
    }

    fun showJoinBottomSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val bottomSheetDialog = BottomSheetDialog(activity).apply {
            setContentView(JoinGroupForm(activity, section, navFrom) {
                // Runs when JoinGroupForm invokes its callback. The sheet is dismissed, the
                // section is flagged as a member, a Saved event is emitted for it, and a user
                // session request is emitted with the current user.
                dismiss()
                section.meta.isMember = true
                Section.eventBus.emit(Section.SectionEvent.Saved(section))
                UserSession.eventBus.emit(UserSessionRequest(FlipboardManager.instance.user))
            }.contentView)
        }
        // With the peek height set to the screen height, the sheet opens at full height instead of
        // partly collapsed.
        bottomSheetDialog.behavior.setPeekHeight(DisplayUtil.getScreenHeight())
        bottomSheetDialog.show()
    }
}
