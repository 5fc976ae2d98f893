/*
 * Runs the first-launch dialogs and the firstlaunch usage events. showFirstLaunchDialogs shows at
 * most one intro dialog, chosen by an intent extra or a one-shot preference, and then queues a
 * screen-size compatibility check through startCompatCheck. The shared warningScheduled flag keeps
 * that check from being queued twice, and tryMarkWarned throttles the warning with timestamps kept
 * in app preferences. The event builders share getMethodData to classify the user, and
 * submitExitEvent also copies and clears pending TermsManager strings and reports sign-ups to
 * Adjust.
 */
package flipboard.util

import android.text.format.DateUtils
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import onboarding.TermsManager
import app.AppResources.StringRes
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

object FirstLaunchDialogs {

    /**
     * Set when a compat check is queued. It is cleared only when the delayed run finds the
     * activity not resumed, so after one check has run it stays true for the rest of the process.
     */
    private var warningScheduled: Boolean = false

    /**
     * Returns true and records now under both "warned_<prefKey>" and "warned_last" only if neither
     * throttle blocks. For example, a key last warned eight days ago, with some other warning
     * shown three hours ago, gets false and nothing is written.
     */
    private fun tryMarkWarned(prefKey: String): Boolean {
        val now = System.currentTimeMillis()

        // throttle showing the same warning once a week
        run {
            val lastWeek = FlipboardManager.instance.appPreferences.getLong("warned_$prefKey", 0)
            // A stored 0 means never warned and skips the check; otherwise this key stays blocked
            // until a full week after its last timestamp.
            if (lastWeek > 0 && now < lastWeek + DateUtils.WEEK_IN_MILLIS) {
                return false
            }
        }

        // don't show more than once a day
        run {
            val lastDay = FlipboardManager.instance.appPreferences.getLong("warned_last", 0)
            // "warned_last" is shared by every key, so any warning shown in the past day blocks
            // all others.
            if (lastDay > 0 && now < lastDay + DateUtils.DAY_IN_MILLIS) {
                return false
            }
        }

        // Both timestamps are written in one edit, so the next call measures its day and week
        // windows from this moment.
        FlipboardManager.instance.appPreferences.edit {
            putLong("warned_last", now)
            putLong("warned_" + prefKey, now)
        }

        return true
    }

    private fun startCompatCheck(activity: FlipboardActivity, delayMillis: Long) {
        if (warningScheduled) {
            return
        }
        warningScheduled = true

        FlipboardManager.instance.runDelayedFunction(delayMillis) {
            if (!activity.isResumed) {
                // activity is not in front: allow the check to be scheduled again
                warningScheduled = false
                return@runDelayedFunction
            }

            // Because of the short-circuit, tryMarkWarned runs only on unsupported screens, so
            // supported devices never use up the daily slot.
            if (!FlipboardManager.instance.isScreenSizeSupported() && tryMarkWarned("compat")) {
                val dialog = AlertDialogFragment().apply {
                    setPositiveButton(StringRes.ok_button)
                    setMessage(StringRes.incompatible_device_message)
                }
                dialog.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    @JvmStatic
    fun showFirstLaunchDialogs(activity: FlipboardActivity) {
        val intent = activity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed before showing, so a later call with the same intent falls
            // through to the other branches.
            intent.removeExtra("extra_show_invite_dialog")
            val dialog = AlertDialogFragment().apply {
                setTitle(StringRes.account_required_title)
                setMessage(StringRes.account_required_message)
                setPositiveButton(StringRes.ok_button)
                setCancelable(false)
                setListener(object : ActionDialogFragment() {
                    override fun onPositive(dialog: DialogFragment) {
                        startCompatCheck(activity, 300)
                    }
                })
            }
            dialog.show(activity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.appPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The preference is removed before the dialog is shown, so the smartlink message
            // appears at most once.
            FlipboardManager.instance.appPreferences.edit {
                remove("show_firstlaunch_smartlink_message")
            }
            val dialog = AlertDialogFragment().apply {
                setTitle(StringRes.smartlink_message_title)
                setMessage(StringRes.smartlink_message_text)
                setPositiveButton(StringRes.ok_button)
                setCancelable(false)
                setListener(object : ActionDialogFragment() {
                    override fun onPositive(dialog: DialogFragment) {
                        startCompatCheck(activity, 300)
                    }
                })
            }
            dialog.show(activity.supportFragmentManager, "smartlink_message")
        } else {
            startCompatCheck(activity, 1500)
        }
    }

    /**
     * Does nothing when the config fails to load or has no default sections. Otherwise it adds
     * each section to the user in list order, at position -2 with source "firstlaunch".
     */
    fun addTopicPickerSections() {
        val termsManager = TermsManager
        val firstLaunchConfig = termsManager.loadFirstLaunchConfig()
        val sections = firstLaunchConfig?.TopicPickerDefaultSections
        if (sections != null) {
            val user = FlipboardManager.instance.user
            for ((i, section) in sections.withIndex()) {
                // The fourth argument is true only for the last section; with three sections it is
                // false, false, true.
                user.addSectionAt(Section(section, section.title), -2, true, i == sections.size - 1, "firstlaunch", null, null)
            }
        }
    }

    /**
     * Returns true when there is no connection and the dialog was shown, so callers can stop their
     * flow; returns false otherwise.
     */
    fun showNoNetworkDialogIfOffline(flipboardActivity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.ioClient.hasConnection()) {
            val dialog = AlertDialogFragment().apply {
                setTitle(StringRes.no_network_title)
                setMessage(StringRes.no_network_message)
                setPositiveButton(StringRes.ok_button)
            }
            dialog.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    /**
     * With onboarding state 2 the method is new_user, and otherwise it comes from getMethodData.
     * nav_from is "home_carousel" only for state 3; for example, the default state 1 gives
     * "firstlaunch".
     */
    fun createOnboardingEvent(action: EventAction): UsageEvent {
        val state = OnboardingState.getOnboardingState()
        val event = create(action, EventCategory.firstlaunch)
        event.set(CommonEventData.type, EventDataType.category_selector)
        event.set(CommonEventData.method, if (state == 2) MethodEventData.new_user else getMethodData())
        event.set(CommonEventData.nav_from, if (state != 3) "firstlaunch" else "home_carousel")
        return event
    }

    /**
     * A user without a uid gives unknown; a user with a uid gives anonymous_user when not logged
     * in and existing_user otherwise.
     */
    fun getMethodData(): MethodEventData {
        val user = FlipboardManager.instance.user
        return if (user.hasUid()) {
            if (user.isNotLoggedIn) MethodEventData.anonymous_user else MethodEventData.existing_user
        } else {
            MethodEventData.unknown
        }
    }

    /**
     * When fromContinueButton is true, navFrom is ignored: nav_from becomes "continue" and method
     * becomes unknown, whatever the user state.
     */
    fun submitEnterEvent(fromContinueButton: Boolean, page: String, navFrom: String) {
        val event = create(EventAction.enter, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (fromContinueButton) "continue" else navFrom)
        event.set(CommonEventData.method, if (fromContinueButton) MethodEventData.unknown else getMethodData())
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.url, page)
        event.submit(true)
    }

    /**
     * Any nonzero result switches the method to new_user or existing_user, but only result 1 adds
     * the SmartLock fields, the TermsManager strings and the Adjust sign-up.
     */
    fun submitExitEvent(fromContinueButton: Boolean, page: String, navFrom: String,
                        method: AccountSignInHelper.SignInMethod?, isExistingUser: Boolean,
                        credentials: AccountSignInHelper.Credentials?, result: Int) {
        val event = create(EventAction.exit, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (fromContinueButton) "continue" else navFrom)
        // with a result, report whether the user is new or existing
        val methodData = if (result != 0) (if (isExistingUser) MethodEventData.existing_user else MethodEventData.new_user) else (if (fromContinueButton) MethodEventData.unknown else getMethodData())
        // Examples: result 2 with isExistingUser false gives new_user; result 0 with
        // fromContinueButton false gives getMethodData().
        event.set(CommonEventData.method, methodData)
        event.set(CommonEventData.target_id, method)
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.success, result)
        // SmartLock details are added only on result 1 with SmartLock credentials; item_type tells
        // a saved credential apart from a sign-in hint.
        if (result == 1 && credentials != null && credentials.isSmartLockEnabled()) {
            event.set(CommonEventData.partner_id, "smartlock")
            val itemType = if (credentials.isSaved) "saved_credential" else "sign_in_hint"
            event.set(CommonEventData.item_type, itemType)
        }
        // For an existing user with result 1, the url set here can be overwritten by the
        // TermsManager footer below.
        event.set(CommonEventData.url, page)
        // The strings are copied into the event and then all four are cleared, so only the first
        // qualifying exit event carries them; the title is cleared but never reported.
        if (result == 1 && isExistingUser) {
            val termsManager = TermsManager
            termsManager.firstLaunchSubtitle?.let { event.set(CommonEventData.section_id, it) }
            termsManager.firstLaunchFooter?.let { event.set(CommonEventData.url, it) }
            termsManager.firstLaunchHeader?.let { event.set(CommonEventData.refer_url, it) }
            termsManager.firstLaunchSubtitle = null
            termsManager.firstLaunchTitle = null
            termsManager.firstLaunchFooter = null
            termsManager.firstLaunchHeader = null
        }
        event.submit()
        // only track successful signups
        if (!isExistingUser && result == 1) {
            val signUp = AdjustEvent("YOUR_ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(signUp)
        }
    }

    /**
     * Follows the same continue-button rule for nav_from and method as submitEnterEvent, and
     * records the tapped sign-in method as target_id.
     */
    fun submitTapActionEvent(fromContinueButton: Boolean, navFrom: String, method: AccountSignInHelper.SignInMethod) {
        val event = create(EventAction.tap_action, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (fromContinueButton) "continue" else navFrom)
        event.set(CommonEventData.method, if (fromContinueButton) MethodEventData.unknown else getMethodData())
        event.set(CommonEventData.target_id, method)
        event.set(CommonEventData.type, EventDataType.connect)
        event.submit()
    }
}
