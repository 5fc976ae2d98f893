/*
 * Reads the install referrer once per install and turns it into attribution state.
 * checkInstallReferrer waits for the first started activity, then connectInstallReferrer asks the
 * referrer service for its data. On an OK response it passes any non-blank referrer to
 * processReferrer and records in noBackupPreferences that the referrer was read, so later calls
 * return early. processReferrer parses the referrer's query parameters, expands a flipit link when
 * the install began at most one hour ago, and sends the result to TermsManager.lengthenUrlSubject.
 * It also submits a usage event and stores campaign and source values in settingsPreferences.
 */
package flipboard.service

import android.content.Context
import onboarding.TermsManager
import app.util.ActivityTracker.ActivityEvent
import app.util.ActivityTracker
import app.events.AdSubscriber
import app.util.subscribeOnIo
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.TimeUnit

object InstallReferrerTracker {
    /**
     * Holds the activity-event subscription until the first Started event arrives. It is null
     * before checkInstallReferrer runs and after that event has been handled.
     */
    private var subscription: Disposable? = null
    private val logger = FlipLog.getLogger("install_referrer")
    /**
     * The flipit link is used only if processing happens within this span after the install began.
     */
    private val attributionWindowMillis = TimeUnit.HOURS.toMillis(1L)

    private fun connectInstallReferrer(context: Context) {
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // The read flag is set only on OK. Any other code just closes the connection, so a
                // later checkInstallReferrer call tries again.
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        logger.debug("InstallReferrer connected")
                        val response = client.installReferrer
                        // Converted to milliseconds so it can be compared with
                        // System.currentTimeMillis.
                        val attributionTimestampMillis = TimeUnit.SECONDS.toMillis(response.installBeginTimestampSeconds)
                        val queryString = response.installReferrer
                        if (!queryString.isNullOrBlank()) {
                            processReferrer(queryString, attributionTimestampMillis)
                        }
                        with(AppPreferences.noBackupPreferences.edit()) {
                            putBoolean("pref_install_referrer_is_read", true)
                            apply()
                        }
                        client.endConnection()
                    }
                    else -> client.endConnection()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // It is required by InstallReferrerStateListener. Nothing to do.
            }
        })
    }

    private fun processReferrer(queryString: String, attributionTimestampMillis: Long) {
        logger.debug("query string: $queryString")
        // The referrer is a bare query string, so it is attached to a URL to reuse HttpUrl's query
        // parsing. If parsing fails, the result is null and nothing is recorded. For example,
        // "utm_source=briefing&utm_campaign=x" yields source "briefing" and campaign "x".
        val parsedUrl = "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()
        if (parsedUrl != null) {
            val currentTimeMillis = System.currentTimeMillis()
            val expiryTimestampMillis = attributionTimestampMillis + attributionWindowMillis
            // For example, if the install began at time T and this runs at T+30 min, the link is
            // expanded. At T+2 h it is skipped, but the utm values below are still recorded.
            val attributionIsWithinWindow = currentTimeMillis <= expiryTimestampMillis
            val flipitUrl = parsedUrl.queryParameter("flipit")
            if (attributionIsWithinWindow && flipitUrl != null && !flipitUrl.isBlank()) {
                logger.debug("flip.it URL: $flipitUrl")
                // The expansion runs on the IO scheduler. Its result is saved and sent to the
                // subject, which then completes, so subscribers get exactly one value. A failure
                // is sent to the subject as an error instead.
                FlipboardManager.instance.flapClient.network.lengthenURL(flipitUrl)
                        .subscribeOnIo()
                        .doOnNext { onNext ->
                            logger.debug("lengthen URL response: $onNext")
                            with(AppPreferences.settingsPreferences.edit()) {
                                putString("key_playstore_flipit_redirect", onNext.toString())
                                apply()
                            }
                            TermsManager.lengthenUrlSubject.onNext(onNext)
                            TermsManager.lengthenUrlSubject.onComplete()
                        }
                        .doOnError { onError ->
                            TermsManager.lengthenUrlSubject.onError(onError)
                        }
                        .subscribe(AdSubscriber())
            }

            val campaign = parsedUrl.queryParameter("utm_campaign")
            val source = parsedUrl.queryParameter("utm_source")
            val medium = parsedUrl.queryParameter("utm_medium")
            // Any exception while building or submitting the event is swallowed, so the preference
            // writes below still happen.
            try {
                with(UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)) {
                    set(UsageEvent.CommonEventData.target_id, campaign)
                    set(UsageEvent.CommonEventData.type, parsedUrl.queryParameter("utm_content"))
                    set(UsageEvent.CommonEventData.item_type, parsedUrl.queryParameter("utm_term"))
                    set(UsageEvent.CommonEventData.source, source)
                    set(UsageEvent.CommonEventData.method, medium)
                    set(UsageEvent.CommonEventData.url, flipitUrl)
                    submit()
                }
            } catch (e: Exception) {
                // do nothing
            }

            // For a "seneca" medium with a non-blank source, the stored installed version is
            // cleared and then replaced with the source value.
            if (medium == "seneca" && !source.isNullOrBlank()) {
                FlipboardManager.instance.clearInstalledVersion()
                with(AppPreferences.settingsPreferences.edit()) {
                    putString("installed_version", source)
                    apply()
                }
            }

            // The campaign is always written. When it is null, putString with null removes the
            // key. from_briefing is only ever set to true here, never to false.
            with(AppPreferences.settingsPreferences.edit()) {
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }
                putString("campaign", campaign)
                apply()
            }
        }
    }

    fun checkInstallReferrer(context: Context) {
        // Returns at once after a successful read on an earlier launch.
        if (AppPreferences.noBackupPreferences.getBoolean("pref_install_referrer_is_read", false)) {
            return
        }
        // Connect once an activity has started
        val subscriber = AdSubscriber<ActivityEvent>()
        ActivityTracker.eventObservable
                .filter { event -> event is ActivityEvent.Started }
                .doOnNext {
                    connectInstallReferrer(context)
                    // Disposing after the first Started event keeps later activity starts from
                    // opening more connections.
                    subscription?.dispose()
                    subscription = null
                }
                .subscribeWith(subscriber)
        subscription = subscriber
    }

}
