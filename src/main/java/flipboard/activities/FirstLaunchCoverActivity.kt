/*
 * First-launch cover screen. Continue submits an exit usage event and opens the topic picker. Each
 * start of this instance bumps the stored view count, and each resume reports it with the nav
 * source and partner id. When the intent asks for the Play Store referral, a lengthened URL
 * arriving within 2 s of creation is opened and the cover closes. Destroying it while first launch
 * is still pending schedules a reminder.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import onboarding.TermsManager
import app.util.ActivityTracker.ActivityEvent
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.WelcomeTileView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchDialogs
import flipboard.util.FlipLog
import flipboard.util.LengthenedUrlHandler
import flipboard.util.bindToActivity

class FirstLaunchCoverActivity : FlipboardActivity() {
    /**
     * Read from intent extras in onCreate and sent with both the enter and exit events; null when
     * the extra is absent.
     */
    private var navFrom: String? = null
    private var partnerId: String? = null

    override val screenName: String
        get() = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstLaunchCheckEnabled = false
        val welcomeTileView = WelcomeTileView(this)
        setContentView(welcomeTileView)
        welcomeTileView.continueButton.setOnClickListener {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).apply {
                set(UsageEvent.CommonEventData.type, "cover")
                set(UsageEvent.CommonEventData.success, 1)
                set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                set(UsageEvent.CommonEventData.partner_id, partnerId)
                submit()
            }
            TopicPickerActivity.start(this@FirstLaunchCoverActivity)
        }
        // Only Started events for this exact instance reach ViewCountIncrementer, and the
        // subscription is tied to this activity.
        ActivityTracker.eventObservable
                .filter { e -> e is ActivityEvent.Started && e.activity === this }
                .doOnNext(ViewCountIncrementer)
                .bindToActivity(this)
                .subscribe()

        // Taken at creation so a referral response can be judged against the 2000 ms limit.
        val now = SystemClock.elapsedRealtime()

        intent.run {
            // A launch from the reminder notification is reported, and the flag is dropped from
            // this intent.
            if (getBooleanExtra("extra_from_reminder_notification", false)) {
                FirstLaunchReminderReceiver.onReminderOpened()
                removeExtra("extra_from_reminder_notification")
            }
            navFrom = getStringExtra("flipboard_nav_from")
            partnerId = getStringExtra("usage_partner_id")
            if (getBooleanExtra("subscribe_to_play_store_referral", false)) {

                TermsManager.lengthenUrlSubject
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .doOnNext { response: LengthenURLResponse ->
                            if (SystemClock.elapsedRealtime() - now > 2000L) {
                                val log = FlipLog.main
                                if (log.isEnabled) {
                                    // The main log uses the bare tag; any other log would get its
                                    // name appended.
                                    Log.i(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                            "FirstLaunchCoverActivity handle timeout")
                                }
                            } else {
                                LengthenedUrlHandler.openLengthenedUrl(this@FirstLaunchCoverActivity, response.result, "firstlaunch", null)
                                finish()
                            }
                        }
                        .doOnError(ErrorIgnorer)
                        .bindToActivity(this@FirstLaunchCoverActivity)
                        .subscribe()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reminders are scheduled only while first launch is still pending when the cover goes
        // away.
        if (FlipboardManager.instance.isFirstLaunch) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onResume() {
        super.onResume()

        FirstLaunchDialogs.showFirstLaunchDialogs(this)

        FirstLaunchReminderReceiver.refreshReminder(this)

        // Defaults to 0 if the count was never stored; the same value goes to usage and to
        // Firebase as quantity.
        val viewCount = AppPreferences.settingsPreferences.getInt("app_view_count", 0)
        val usage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        usage.set(UsageEvent.CommonEventData.type, "cover")
        usage.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.set(UsageEvent.CommonEventData.partner_id, partnerId)
        usage.set(UsageEvent.CommonEventData.view_count, viewCount)
        usage.submit()
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        bundle.putInt("quantity", viewCount)
        FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", bundle)
    }
}
