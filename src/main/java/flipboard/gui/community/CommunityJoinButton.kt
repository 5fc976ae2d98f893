/*
 * Builds the Join/Joined toggle for a community section and keeps its label and background in step
 * with section.meta.isMember. A click takes one of three routes: if account setup is pending it
 * opens login and afterwards works out membership from the user's communities; if already a member
 * it asks to confirm leaving; otherwise it opens the join bottom sheet. A confirmed leave calls
 * the network off the main thread, then clears the flag, redraws the button and asks the user
 * session to refresh. While attached, the button also redraws whenever a Saved event arrives for
 * the same section, so section.meta is the state every path writes or reads.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserSessionRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.util.AccountSignInHelper
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import app.resources.R
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.events.AdSubscriber
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers

class CommunityJoinButton(
    private val flipboardActivity: FlipboardActivity,
    section: Section,
    private val navFrom: String,
) {
    /**
     * Exposed view whose text, background, click listener and attach listener are all set by this
     * class.
     */
    val joinButton: TextView

    init {
        // Inflated with no parent, so layout params come from whatever container later adds it;
        // the cast needs the layout's root to be a TextView.
        joinButton = LayoutInflater.from(flipboardActivity).inflate(R.layout.community_join_button, null) as TextView
        // The first state comes from the section's current flag, before any click or event.
        updateButton(section.meta.isMember)
        joinButton.setOnClickListener {
            // Checked on every click and ahead of membership, so while setup is pending neither
            // leave nor join can be reached; only the login route runs.
            if (AccountSignInHelper.isAccountSetupPending()) {
                AccountLoginActivity.startForResultFrom(
                    flipboardActivity,
                    "group",
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    1337,
                    { loginResult ->
                        if (loginResult.success) {
                            // After signing in, the membership is derived from the user's communities
                            FlipboardManager.instance.flapClient.communities.observeOnMainThread()
                                .doOnNext {
                                    // The magazine target is preferred and the join target is the
                                    // fallback; each of the user's communities is compared against
                                    // this one value.
                                    val magazineTarget = section.meta.magazineTarget ?: section.meta.joinTarget
                                    var isMember = false
                                    // Linear scan that stops at the first match; an empty
                                    // community list leaves isMember false.
                                    for (magazine in it) {
                                        if (magazine.magazineTarget == magazineTarget) {
                                            isMember = true
                                            break
                                        }
                                    }
                                    // Both section.meta and the button take the derived membership.
                                    section.meta.isMember = isMember
                                    updateButton(isMember)
                                }
                                .subscribe(AdSubscriber())
                        }
                    }
                )
            } else if (section.meta.isMember) {
                // Only opens a confirmation; membership is unchanged until the positive button
                // runs LeaveDialogListener.onPositive.
                showLeaveDialog(section)
            } else {
                // This click does not redraw the button; it changes only through later
                // updateButton calls, such as the Saved-event path in AttachListener.
                launchGroupPage(section)
            }
        }
        joinButton.addOnAttachStateChangeListener(AttachListener(section))
    }

    private fun launchGroupPage(section: Section) {
        JoinGroupPrompt.showJoinBottomSheet(flipboardActivity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val message = StringFormatter.format(flipboardActivity.resources.getString(R.string.leave_section_message_format), section.displayTitle)
        AlertDialogFragment().apply {
            setTitle(R.string.leave_section)
            setMessage(message)
            setPositiveButton(R.string.yes_button_title)
            setNegativeButton(R.string.no_button_title)
            // The listener gets the outer instance so it can call the private updateButton and
            // read navFrom and flipboardActivity.
            setListener(LeaveDialogListener(this, this@CommunityJoinButton, message, section))
            show(flipboardActivity, "leave_community_group")
        }
        // Logged each time the dialog is shown, whatever the user then chooses.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(CommonEventData.type, "leave_group_dialog")
            set(CommonEventData.section_id, section.remoteId)
            set(CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Single mapping from membership to background and label, used by init, the login route, the
     * leave route and the Saved-event consumer.
     */
    private fun updateButton(isMember: Boolean) {
        joinButton.setBackgroundResource(if (isMember) R.drawable.community_joined_button_background else R.drawable.community_join_button_background)
        joinButton.text = flipboardActivity.resources.getString(if (isMember) R.string.community_joined else R.string.community_join)
    }

    /**
     * A nested, not inner, class, so the button is passed in explicitly and reached through
     * `button`.
     */
    private class LeaveDialogListener(private val dialogFragment: AlertDialogFragment, private val button: CommunityJoinButton, message: String, private val section: Section) : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.method, "tap_leave")
                set(CommonEventData.type, "leave_group_dialog")
                set(CommonEventData.section_id, section.remoteId)
                set(CommonEventData.nav_from, button.navFrom)
                submit()
            }
            // Starts at 0 and becomes 1 only when the leave call emits; doFinally reads it, so the
            // leave_group event reports 0 on error, on empty completion or on disposal.
            var success = 0
            // The request runs on the io scheduler and results come back on the main thread,
            // because doOnNext touches the view.
            FlipboardManager.instance.flapClient.network.leaveCommunityGroup(section.meta.joinTarget)
                .subscribeOn(Schedulers.io())
                .bindToActivity(button.flipboardActivity)
                .observeOnMainThread()
                .doOnNext {
                    success = 1
                    section.meta.isMember = false
                    button.updateButton(false)
                    // After leaving, a session request for the current user is emitted on the
                    // session bus.
                    UserSession.eventBus.emit(UserSessionRequest(FlipboardManager.instance.user))
                }
                .doOnError { button.flipboardActivity.messageHelper.showInfo(button.flipboardActivity.resources.getString(R.string.section_unsubscribe_toast_error)) }
                .doFinally {
                    UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social).apply {
                        set(CommonEventData.type, section.feedType)
                        set(CommonEventData.section_id, section.remoteId)
                        set(CommonEventData.success, success)
                        set(CommonEventData.nav_from, button.navFrom)
                        submit()
                    }
                }
                .subscribe(AdSubscriber())
        }

        /**
         * Cancelling only logs the tap; nothing else changes.
         */
        override fun onNegative(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                set(CommonEventData.method, "tap_cancel")
                set(CommonEventData.type, "leave_group_dialog")
                set(CommonEventData.section_id, section.remoteId)
                set(CommonEventData.nav_from, button.navFrom)
                submit()
            }
        }
    }

    /**
     * Inner so it can call updateButton and reach joinButton.
     */
    private inner class AttachListener(private val section: Section) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // A new subscription is made on every attach and tied to joinButton through
            // bindToView; detach itself does nothing here.
            Section.eventBus.observable
                .bindToView(joinButton)
                .observeOnMainThread()
                .filter(JoinedSectionFilter())
                .doOnNext(MembershipConsumer())
                .subscribe(AdSubscriber())
        }

        override fun onViewDetachedFromWindow(view: View) {}

        private inner class JoinedSectionFilter : Predicate<Section.SectionEvent> {
            override fun test(event: Section.SectionEvent): Boolean {
                // Matches by remote id, not identity, so a different Section object with the same
                // remote id also triggers a redraw.
                return event is Section.SectionEvent.Saved && event.section.hasSameRemoteId(section)
            }
        }

        private inner class MembershipConsumer : Consumer<Section.SectionEvent> {
            override fun accept(event: Section.SectionEvent) {
                // Reads the flag from this button's own section, not from event.section.
                updateButton(section.meta.isMember)
            }
        }
    }
}
