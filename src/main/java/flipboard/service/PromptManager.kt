/*
 * Shows the app's prompts and dialogs: the limited-access alert for subscription services, the
 * relogin prompt, the update-app prompt, the make-profile-public prompt and the email confirmation
 * flow, plus the counters that decide when the rate prompt is due. Each entry point reads the
 * remote config from ConfigLoader and the user and account state from FlipboardManager, and only
 * then builds a dialog. Counters and timestamps live in the app preferences, under keys such as
 * rate_time and update_alert_count. The relogin flow shares the FlipboardManager.isReloggingIn
 * flag, which lets only one relogin dialog be active at a time.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.DateUtils
import android.util.Log
import androidx.fragment.app.DialogFragment
import app.AppResources.StringRes
import app.util.StringFormatter
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SectionActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.DialogBuilder
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityConsumer
import flipboard.util.ActivityHelper
import flipboard.util.FlipLog
import flipboard.util.FlipUtil
import flipboard.util.HappyUserTracker
import io.reactivex.rxjava3.functions.Consumer

object PromptManager {
    /**
     * Recomputed on each read from the running version name, so it is always compared in the same
     * numeric form that parseVersionNumber gives the config versions.
     */
    private val currentAppVersion: Long
        get() = FlipboardManager.instance.let { it.parseVersionNumber(it.versionName) }

    /**
     * True only when the config names a minimum version whose parsed number is strictly greater
     * than the given one; an equal version passes.
     */
    private fun isBelowMinimumVersion(version: Long): Boolean {
        val minimumVersion = ConfigLoader.getConfig().appMinimumVersion

        // A config without appMinimumVersion never forces an update.
        if (minimumVersion != null) {
            if (FlipboardManager.instance.parseVersionNumber(minimumVersion) > version) {
                return true
            }
        }
        return false
    }

    /**
     * Same test as isBelowMinimumVersion, but against appLatestVersion; being below this one only
     * offers an update and never forces one.
     */
    private fun isBelowLatestVersion(version: Long): Boolean {
        val latestVersion = ConfigLoader.getConfig().appLatestVersion

        if (latestVersion != null) {
            if (FlipboardManager.instance.parseVersionNumber(latestVersion) > version) {
                return true
            }
        }

        return false
    }

    /**
     * Maps a service id to its title string; any other id gives 0, which callers read as "no
     * dialog".
     */
    private fun getServiceNameRes(service: String): Int {
        return if ("nytimes" == service) StringRes.limited_access_nytimes_title else if ("ft" == service) StringRes.limited_access_ft_title else 0
    }

    /**
     * Message for a user who has no subscribed account; unknown services give 0.
     */
    private fun getServiceDescriptionRes(service: String): Int {
        return if ("nytimes" == service) StringRes.limited_access_nytimes_message else if ("ft" == service) StringRes.limited_access_subscribe_message else 0
    }

    /**
     * Returns true only when a dialog was actually shown, so the caller knows whether response
     * will get a callback. Services that are missing, not from the server, not subscription
     * services or not mapped to strings all return false.
     */
    @JvmStatic
    fun showLimitedAccessAlertForService(activity: FlipboardActivity, service: String, forceDebugAction: Boolean, response: ActionDialogFragment): Boolean {
        FlipUtil.assertUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")

        // Used as a 0/1 flag; it is set only when the config entry came from the server and is
        // marked as a subscription service.
        var isSubscriptionService = 0
        var messageRes = 0
        var titleRes = 0

        val configService = FlipboardManager.instance.getConfigService(service)

        if (configService != null) {
            if (configService.fromServer) {
                if (configService.isSubscriptionService) {
                    isSubscriptionService = 1
                }
            }
        }

        if (isSubscriptionService != 0) {
            val account = FlipboardManager.instance.user.findAccount(service)

            // A missing or unsubscribed account gets the subscribe pitch. A subscribed account
            // that lacks entitlement, or any account when forceDebugAction is set, gets the action
            // text. A subscribed, entitled account without the debug flag leaves both ids at 0.
            // Example: service "ft", subscribed, forceDebugAction true gives
            // limited_access_subscribe_message with limited_access_ft_subscriber_title.
            if (account == null) {
                messageRes = getServiceDescriptionRes(service)
                titleRes = getServiceNameRes(service)
            } else if (!account.isSubscribed) {
                messageRes = getServiceDescriptionRes(service)
                titleRes = getServiceNameRes(service)
            } else if (!account.isEntitled || forceDebugAction) {
                messageRes = getServiceActionRes(service, forceDebugAction)
                titleRes = getServiceSubtitleRes(service)
            }
        }

        // Both resources must resolve, and the activity must be resumed, so that no fragment
        // transaction is committed while it is paused.
        if (messageRes > 0) {
            if (titleRes > 0 && activity.isResumed) {
                val dialog = activity.createAlertDialog(messageRes, titleRes)

                dialog.setListener(response)
                dialog.show(activity.supportFragmentManager, "limited_access")
                return true
            }
        }
        return false
    }

    /**
     * Title used for subscribed accounts in the action case; for "nytimes" it is the same as the
     * plain title.
     */
    private fun getServiceSubtitleRes(service: String): Int {
        return if ("nytimes" == service) StringRes.limited_access_nytimes_title else if ("ft" == service) StringRes.limited_access_ft_subscriber_title else 0
    }

    /**
     * Switches on the hash and then checks string equality, so another string with the same hash
     * still reaches the 0 fallback. For "ft" the debug flag swaps in the subscribe message.
     */
    private fun getServiceActionRes(service: String, forceDebugAction: Boolean): Int {
        when (service.hashCode()) {
            -1879318437 // nytimes
            -> {
                if (service == "nytimes") {
                    return StringRes.limited_access_subscribe_message
                }
            }
            3278 // ft
            -> {
                if (service == "ft") {
                    return if (forceDebugAction) { StringRes.limited_access_subscribe_message } else { StringRes.limited_access_ft_subscriber_message }
                }
            }
        }

        return 0 // 0 will be interpreted as a no-op
    }

    /**
     * A null service, a relogin already in progress, no current activity or an activity that is
     * not visible all leave it a silent no-op. The caller gets no signal back.
     */
    fun showReloginDialog(service: String?, sourceSectionRemoteId: String?, alertBody: String?, isSectionActivity: Boolean) {
        val flipboardManager = FlipboardManager.instance

        val logger = flipboardManager.log

        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "relogin " + service + ", isReloggingIn=" + flipboardManager.isReloggingIn)
        }

        if (service != null) {
            // isReloggingIn acts as a guard so only one relogin dialog is in flight; it is set
            // before showing and cleared on every exit path: positive result, negative button and
            // cancel.
            if (!flipboardManager.isReloggingIn) {
                val configService = flipboardManager.getConfigService(service)

                // The current activity is cast to FlipboardActivity; a null result skips the
                // dialog.
                val activity = flipboardManager.getCurrentActivity() as FlipboardActivity?
                if (activity != null) {
                    if (activity.isVisible) {
                        // Set before the dialog exists, so a second call that arrives while this
                        // one is showing returns at the guard.
                        flipboardManager.isReloggingIn = true
                        val alertDialog = AlertDialogFragment()
                        if (alertBody != null) {
                            alertDialog.setMessage(alertBody)
                        } else {
                            // Without a server supplied body, the message is built from the
                            // configured service name; configService is dereferenced here without a
                            // null check.
                            alertDialog.setMessage(StringFormatter.format(flipboardManager.appContext.getString(StringRes.relogin_message_format), configService.name))
                        }
                        alertDialog.setNegativeButton(StringRes.cancel_button)
                        alertDialog.setPositiveButton(StringRes.log_in_button)
                        alertDialog.setListener(object : ActionDialogFragment() {
                            override fun onPositive(dialog: DialogFragment) {
                                super.onPositive(dialog)
                                val user = flipboardManager.user
                                // The login screen gets the service, a flag to open the section
                                // after success and origin data for usage tracking; the "thanks"
                                // service also gets an entry point.
                                val intent = Intent(activity, ServiceLoginActivity::class.java)
                                intent.putExtra("service", service)
                                intent.putExtra("viewSectionAfterSuccess", true)
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                                if ("thanks" == service) {
                                    intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
                                }
                                intent.putExtra("extra_entry_section_id", sourceSectionRemoteId)
                                // The account is captured before login so the result handler can
                                // tell whether a different user signed in.
                                val previousAccount = user.findAccount(service)
                                // The result arrives through this callback, not through
                                // onActivityResult on the activity; 200 is only the request code.
                                activity.startActivityForResultWithCallback(intent, 200, object : FlipboardActivity.ActivityResultListener {
                                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                        // Cleared first, so that both success and failure free the
                                        // guard for the next relogin.
                                        flipboardManager.isReloggingIn = false
                                        if (resultCode == Activity.RESULT_OK) {
                                            val account = user.findAccount(service)
                                            val resultLogger = flipboardManager.log
                                            if (resultLogger.isEnabled) {
                                                Log.i(if (resultLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + resultLogger.name, "relogin succeeded: old=" + previousAccount.toString() + ", new=" + account)
                                            }
                                            // If a different user id now owns the service, the old
                                            // sections are removed by the service id. Otherwise,
                                            // and also when either account is missing, the
                                            // sections are refreshed for the new account.
                                            if (previousAccount != null && account != null && previousAccount.userService.userid != account.userService.userid) {
                                                user.removeSectionsByRemoteId(service)
                                            } else {
                                                user.updateSectionsForAccount(account)
                                            }
                                            // Every open SectionActivity is finished after a
                                            // successful login, so no screen keeps showing content
                                            // from the earlier session.
                                            FlipboardActivity.forEachInstance(SectionActivity::class.java, object : ActivityConsumer<SectionActivity> {
                                                override fun accept(sectionActivity: SectionActivity) {
                                                    sectionActivity.finish()
                                                }
                                            })
                                        } else {
                                            val resultLogger = flipboardManager.log
                                            if (resultLogger.isEnabled) {
                                                Log.i(if (resultLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + resultLogger.name, "relogin failed: $service")
                                            }
                                        }
                                    }
                                })
                            }

                            override fun onNegative(dialog: DialogFragment) {
                                super.onNegative(dialog)
                                flipboardManager.isReloggingIn = false
                                // Declining closes the host activity unless the caller said it is
                                // a section screen.
                                if (!isSectionActivity) {
                                    activity.finish()
                                }
                            }

                            override fun onCancel(dialog: DialogFragment) {
                                super.onCancel(dialog)
                                flipboardManager.isReloggingIn = false
                            }
                        })
                        alertDialog.show(activity.supportFragmentManager, "relogin")
                    }
                }
            }
        }
    }

    /**
     * Compares the stored display count with the configured maximum; a maximum of 0 makes this
     * true at once.
     */
    fun hasReachedRateMeLimit(sharedPrefs: SharedPreferences): Boolean {
        val shownCount = sharedPrefs.getInt("rate_me_shown_count", 0)

        val config = ConfigLoader.getConfig()

        return shownCount >= config.maxTimesToDisplayRateMe
    }

    /**
     * Runs two independent checks on each call. The update prompt may show at most once a day,
     * after enough launches, while the app is below the latest or minimum version. The rate check
     * only sets HappyUserTracker's flag and shows no dialog of its own.
     */
    fun maybeShowRateDialog(activity: Activity) {
        val launchCount = FlipboardManager.instance.launchCount
        val config = ConfigLoader.getConfig()
        val now = System.currentTimeMillis()


        val prefs = FlipboardManager.instance.appPreferences
        val rateTime = prefs.getLong("rate_time", 0L)
        val updateAlertCount = prefs.getInt("update_alert_count", 0)


        val maxAlertsReached: Boolean
        // A maxUpdateAlerts of 0 or less means no cap. Example: a cap of 3 with 3 alerts already
        // shown stops further update prompts.
        if (config.maxUpdateAlerts > 0 && updateAlertCount >= config.maxUpdateAlerts) {
            maxAlertsReached = true
        } else {
            maxAlertsReached = false
        }

        val appVersion = currentAppVersion

        if (!maxAlertsReached) {
            // rate_time drives both prompts, so an update alert also pushes back the next rate
            // check.
            if (rateTime < now - DateUtils.DAY_IN_MILLIS) {
                if (launchCount > config.minLaunchesToDisplayUpdate) {
                    if (isBelowLatestVersion(appVersion) || isBelowMinimumVersion(appVersion)) {
                        // The counter and timestamp are written before the dialog is shown, so a
                        // dialog dismissed at once still counts.
                        prefs.edit().putLong("rate_time", now).putInt("update_alert_count", updateAlertCount + 1).apply()
                        showUpdateAppDialog(activity)
                    }
                }
            }
        }

        var launch = false

        val isHappyUser = HappyUserTracker.isHappyUser()

        // Without a rating URL in the config, the rate logic is skipped entirely.
        if (config.appRatingURL != null) {
            val rateState = prefs.getString("rate_state", null)
            val rateLaunch = prefs.getInt("rate_launch", 0)

            // Skip users who already answered the rate prompt
            if (!((rateState != null && ("no" == rateState || "yes" == rateState)) || FlipboardManager.instance.user.getRateMeReply() != null) && !hasReachedRateMeLimit(prefs)) {
                    // rateTime is the value read at the start of the call, so the update write
                    // above does not affect this call. A zero value only records the baseline
                    // launch count and time, and the flag is set on a later call.
                    if (rateTime == 0L) {
                        prefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", now).apply()
                    } else if ((rateState == null || "later" != rateState || now >= rateTime + config.minTimeToDisplayRateMeAfterRateLater * 1000L) && now >= rateTime + config.minTimeToDisplayRateMe * 1000L && launchCount >= rateLaunch + config.minLaunchesToDisplayRateMe && isHappyUser) {
                        // Reached only when all of these hold: the seconds-based delays are
                        // multiplied by 1000 and have passed since rateTime, the extra "later"
                        // delay applies only if the stored state is "later", enough launches have
                        // passed since the baseline, and the user counts as happy. Example:
                        // minTimeToDisplayRateMe 86400 means one day after rateTime.
                        launch = true
                    }
            }
        }

        // The flag is only raised here; it is never cleared.
        if (launch) {
            HappyUserTracker.setFlag(true)
        }
    }

    /**
     * The title depends on the reason ("flip", "comment" or anything else), while the message and
     * buttons are fixed.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val dialog = AlertDialogFragment()
        val titleRes: Int
        when (forReason) {
            "flip" -> titleRes = StringRes.make_profile_public_flip_title
            "comment" -> titleRes = StringRes.make_profile_public_comment_title
            else -> titleRes = StringRes.make_profile_public_title
        }
        dialog.setTitle(titleRes)
        dialog.setMessage(StringRes.make_profile_public_message)
        dialog.setPositiveButton(StringRes.make_profile_public_button)
        dialog.setNegativeButton(StringRes.not_now_button)
        dialog.setListener(object : ActionDialogFragment() {
            override fun onPositive(dialogFragment: DialogFragment) {
                // The settings screen is started from the dialog's own host activity, not from the
                // activity passed in.
                dialog.startActivity(Intent(dialog.activity, UpdateAccountActivity::class.java))
                dialogFragment.dismiss()
            }

            override fun onNegative(dialogFragment: DialogFragment) {
                dialogFragment.dismiss()
            }
        })
        dialog.show(activity, "make_profile_public")
    }

    /**
     * The caller must pass a FlipboardActivity, because the cast below is unchecked. When the app
     * is below the minimum version there is no cancel button, and cancelling still finishes the
     * activity.
     */
    fun showUpdateAppDialog(activity: Activity) {
        val dialog = AlertDialogFragment()
        val appVersion = currentAppVersion
        // One usage event is built up front with success 0 and is submitted exactly once, on
        // dismiss, whatever the user chose.
        val event = UsageEvent.create(UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
        event.set(UsageEvent.CommonEventData.type, "update_app")
        event.set(UsageEvent.CommonEventData.success, 0)
        dialog.setListener(object : ActionDialogFragment() {
            override fun onPositive(dialogFragment: DialogFragment) {
                super.onPositive(dialogFragment)
                val downloadUrl = ConfigLoader.getConfig().appDownloadURL
                if (downloadUrl != null) {
                    // Devices flagged by isBarnesDevice get the platform's store-details intent;
                    // all others open the configured download URL with a VIEW intent.
                    if (FlipboardManager.isBarnesDevice) {
                        val shopIntent = Intent()
                        shopIntent.setAction("com.bn.sdk.shop.details")
                        shopIntent.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(shopIntent)
                    } else {
                        activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(downloadUrl)))
                    }
                }
                // Success is recorded after any positive tap, even when no download URL is
                // configured and nothing is launched.
                event.set(UsageEvent.CommonEventData.success, 1)
            }

            override fun onCancel(dialogFragment: DialogFragment) {
                super.onCancel(dialogFragment)
                // Re-checked when the dialog is cancelled, so a forced update closes the activity
                // if the user backs out.
                if (isBelowMinimumVersion(appVersion)) {
                    activity.finish()
                }
            }

            override fun onDismiss(dialogFragment: DialogFragment) {
                super.onDismiss(dialogFragment)
                event.submit()
            }
        })
        dialog.setPositiveButton(StringRes.update_button)
        // Forced mode adds a display_style to the event, and it does so by leaving out the
        // negative button, not by blocking dismissal.
        if (isBelowMinimumVersion(appVersion)) {
            event.set(UsageEvent.CommonEventData.display_style, "forced")
        } else {
            dialog.setNegativeButton(StringRes.cancel_button)
        }
        dialog.setMessage(StringRes.update_app_message)
        // The cast throws if activity is not a FlipboardActivity.
        dialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /**
     * A null or empty email asks the user to add one in account settings. Otherwise the user is
     * asked to confirm the given address, and on send a confirmation request goes to the server.
     * Each path submits a display event after it shows.
     */
    fun showConfirmEmailDialog(activity: FlipboardActivity, sectionId: String?, sectionTitle: String?, emailAddress: String?, forReason: String, navFrom: String) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            val requireEmailDialog = AlertDialogFragment()

            when (forReason) {
                "flip" -> requireEmailDialog.setMessage(StringRes.require_email_flip_message)
                "comment" -> requireEmailDialog.setMessage(StringRes.require_email_comment_message)
                else -> requireEmailDialog.setMessage(StringRes.require_email_message)
            }

            requireEmailDialog.setPositiveButton(StringRes.add_email_button)
            requireEmailDialog.setNegativeButton(StringRes.not_now_button)
            requireEmailDialog.setListener(object : ActionDialogFragment() {
                override fun onPositive(dialogFragment: DialogFragment) {
                    ActivityHelper.openAccountSettings(activity, false, "detail")
                    dialogFragment.dismiss()
                }

                override fun onNegative(dialogFragment: DialogFragment) {
                    dialogFragment.dismiss()
                }
            })
            requireEmailDialog.show(activity, "require_email")
            // The display event is submitted right after show is called, not after the user
            // responds.
            val displayEvent = UsageEvent.create(UsageEvent.EventAction.display, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
            displayEvent.set(UsageEvent.CommonEventData.type, "require_email")
            displayEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            displayEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            displayEvent.submit()
        } else {
            val title = activity.getString(StringRes.confirm_email_header_title)
            var messageRes: Int
            when (forReason) {
                "flip" -> messageRes = StringRes.confirm_email_flip_message
                "comment" -> messageRes = StringRes.confirm_email_comment_message
                else -> messageRes = StringRes.confirm_email_message
            }
            // The message is formatted with the email address first and the section title second;
            // a null title is passed through.
            val message = activity.getString(messageRes, emailAddress, sectionTitle)
            val dialogBuilder = DialogBuilder.createWithText(activity, title, message)
            dialogBuilder.setPrimaryAction(StringRes.send_button) {
                val emailUpdate = FlipboardManager.instance.flapClient.network
                        .updateEmail(emailAddress)

                // The request runs on the IO scheduler, and its result is handled on the main
                // thread, because both handlers build UI.
                emailUpdate.subscribeOnIo().observeOnMainThread().doOnNext(object : Consumer<FlapObjectResult<String>> {
                    public override fun accept(result: FlapObjectResult<String>) {
                        val alertDialog = AlertDialogFragment()
                        alertDialog.setTitle(StringRes.confirm_email_sent_title)
                        alertDialog.setMessage(activity.getString(StringRes.confirm_email_sent_message, emailAddress))
                        alertDialog.setPositiveButton(StringRes.open_mail_button)
                        alertDialog.setNegativeButton(StringRes.not_now_button)
                        alertDialog.setListener(object : ActionDialogFragment() {
                            override fun onPositive(dialogFragment: DialogFragment) {
                                val eventBuilder = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
                                eventBuilder.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                eventBuilder.set(UsageEvent.CommonEventData.method, "open_mail")
                                eventBuilder.submit()
                                // A selector intent lets the user pick any app registered in the
                                // APP_EMAIL category.
                                val intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_EMAIL")
                                alertDialog.startActivity(intent)
                            }

                            override fun onCancel(dialogFragment: DialogFragment) {
                                val eventBuilder = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
                                eventBuilder.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                eventBuilder.set(UsageEvent.CommonEventData.method, "not_now")
                                eventBuilder.submit()
                            }
                        })
                        alertDialog.show(activity, "confirm_success_dialog")
                        val eventBuilder = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.enter, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
                        eventBuilder.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                        eventBuilder.submit()
                    }
                }).doOnError(object : Consumer<Throwable> {
                    // Any failure shows only a generic error; the email is not retried.
                    override fun accept(throwable: Throwable) {
                        activity.messageHelper.showError(activity.getString(StringRes.generic_error_message))
                    }
                }).subscribe(AdSubscriber())
                // This click event is submitted at once, before the network request completes, so
                // it records the tap and not the outcome.
                val eventBuilder = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.click, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                eventBuilder.set(UsageEvent.CommonEventData.method, "tap_send")
                eventBuilder.set(UsageEvent.CommonEventData.type, "confirm_email")
                eventBuilder.set(UsageEvent.CommonEventData.section_id, sectionId)
                eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom)
                eventBuilder.submit()
            }
            // Not now only logs the choice.
            dialogBuilder.setSecondaryAction(StringRes.not_now_button) {
                val eventBuilder = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.click, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                eventBuilder.set(UsageEvent.CommonEventData.method, "tap_not_now")
                eventBuilder.set(UsageEvent.CommonEventData.type, "confirm_email")
                eventBuilder.set(UsageEvent.CommonEventData.section_id, sectionId)
                eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom)
                eventBuilder.submit()
            }
            dialogBuilder.show()
            // Logged for the confirm path with the same section and navigation fields as the click
            // events.
            val displayEvent = UsageEvent.create(UsageEvent.EventAction.display, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
            displayEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            displayEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            displayEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            displayEvent.submit()
        }
    }
}
