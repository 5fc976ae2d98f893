/*
 * Fills the identity and context fields of usage events from FlipboardManager, preferences, config
 * and the telephony service, forwards each event to Firebase Analytics and hands errors to
 * CrashReporter. The session ID is shared mutable state: the constructor and a background Timer
 * thread write it through renewSession, and the sessionId getter reads it. The constructor
 * publishes the companion instance first, so reportCrash can reach the live manager. JsonHelper
 * handles both writing events out and reading them back.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import app.experiments.ExperimentManager
import app.experiments2.NglExperiment
import app.store.JsonHelper
import app.store.toList
import app.util.JavaUtil
import app.util.StringFormatter
import app.util.isInDarkTheme
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import flipboard.service.ConfigLoader
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.FlipLog
import flipboard.util.CrashReporter
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Supplies app, device, account and session details for usage events, renews the session ID daily
 * and resumes uploading when the network becomes available.
 */
class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(
    context = appContext,
    httpClient = httpClient,
    sendToFirebase = { usageEvent -> sendToFirebase(usageEvent) },
    logToServer = { t: Throwable, s: String? -> CrashReporter.reportException(t, s) }
) {

    // Built on first access and cached for the object's lifetime, so the version getter costs
    // nothing after the first call. The name and code differ for the Boxer app.
    private val lazyVersion = lazy {
        constructAppVersionString(
            versionName = if (!FlipboardManager.instance.isBoxerApp) "4.2.70" else "3.3.2",
            versionCode = if (!FlipboardManager.instance.isBoxerApp) 5060 else 3162,
            isFlipsterBuild = FlipboardManager.instance.hasInternalBuild(),
            isDebugBuild = false
        )
    }

    private val logger = FlipLog.getLogger("usage")
    // Volatile because the Timer thread writes it under the lock while sessionId reads it without
    // one.
    @Volatile
    private var currentSessionId: String? = null
    override val version: String
        get() = getAppVersion()

    // Synchronized so the constructor and the timer cannot interleave their counter reads and
    // writes and lose a launch increment.
    @Synchronized
    fun renewSession() {
        logger.debug("Renewing session ID")
        val preferences = FlipboardManager.instance.appPreferences
        val launches = preferences.getInt("launchCount", 0)
        val currentVersionLaunches = preferences.getInt("currentVersionLaunchCount", 0)
        preferences.edit().putInt("launchCount", launches + 1).putInt("currentVersionLaunchCount", currentVersionLaunches + 1).apply()
        val now = Calendar.getInstance()
        // The format is two-digit year, three-digit day of year, and the new launch count mod 100.
        // For example, a stored launchCount of 99 becomes 100 and gives a last part of "00".
        currentSessionId = StringFormatter.format("%02d-%03d-%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.DAY_OF_YEAR), (launches + 1) % 100)
    }

    override val usageUrl: String
        get() {
            val config = ConfigLoader.getConfig()
            // Internal builds send usage to the beta host, and all others to the regular host.
            return if (FlipboardManager.instance.hasInternalBuild()) config.getBetaUsageV2Host() else config.getUsageV2Host()
        }
    override val udid: String?
        get() = FlipboardManager.instance.udid
    override val sessionId: String?
        get() = currentSessionId
    override val userId: Long
        get() = FlipboardManager.instance.user.uid.toLong()
    override val network: String
        get() = FlipboardManager.instance.ioClient.connectionType
    override val networkOperatorName: String
        get() {
            val manager: TelephonyManager = FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.networkOperatorName
        }
    override val contentGuideEdition: String?
        get() {
            val edition = ContentGuideManager.currentEdition
            // Prefers the current edition's locale and falls back to the content guide locale when
            // there is no edition or it has no locale.
            return if (edition != null && edition.locale != null) {
                edition.locale
            } else ContentGuideManager.getContentGuideLocale()
        }
    override val activatedVersion: String
        get() = FlipboardManager.instance.installedVersion
    override val isInDarkTheme: Boolean
        get() = FlipboardManager.instance.appContext.isInDarkTheme
    override val runningExperiments: String?
        get() = ExperimentManager.getExperimentIds()
    override val appMode: String?
        get() = FlipboardManager.instance.deviceClass
    override val fromBriefing: Boolean?
        get() {
            // This yields true or null, never false.
            if (FlipboardManager.instance.appPreferences.getBoolean("from_briefing", false)) {
                return true
            }
            return null
        }

    override val referringCampaign: String?
        get() {
            return FlipboardManager.instance.appPreferences.getString("campaign", null)
        }

    override val variant: String?
        get() {
            // This is null unless the NGL experiment is enabled.
            return if (NglExperiment.isNglEnabled) "ngl" else null
        }

    private fun getAppVersion(): String {
        return lazyVersion.value
    }

    override val productType: UsageEvent.ProductType
        get() {
            return if (FlipboardManager.instance.isBoxerApp) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android
        }

    override fun startingUpload() {
        // Paired with finishedUpload, this keeps the I/O client's background request count raised
        // while an upload runs.
        FlipboardManager.instance.ioClient.backgroundRequestCount.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.ioClient.backgroundRequestCount.decrementAndGet()
    }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        // Each sent event is logged with its category and action, then as pretty-printed JSON,
        // only when the "usage" logger is enabled.
        if (logger.isEnabled) {
            for (event in usageEvents) {
                logger.debug("%s / %s :", event.event_category, event.event_action)
                logger.debug("%s", JavaUtil.getPrettyJSON(serialize(event)))
            }
        }
    }

    companion object {

        /**
         * This is assigned in init. Reading it before any manager is constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: FlipboardUsageManager

        /**
         * Queues a crash report event holding the last viewed section, item and screen.
         */
        fun reportCrash(thread: Thread, ex: Throwable) {
            val event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
            val crashEvent = event.set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
              .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
              .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
              .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
              .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
              .set(UsageEvent.CommonEventData.target_id, thread.name)
            // The event is added to the cache rather than sent at once.
            instance.addToCache(listOf(crashEvent))
        }

        fun sendToFirebase(event: UsageEvent) {
            val bundle = Bundle()
            // When event_data is null, the event is still logged with an empty bundle.
            event.event_data?.forEach {
                // Int, Long, String, Float and Double keep their types. Any other type, Boolean
                // included, is stored as its toString text.
                when (val value = it.value) {
                    is Int -> bundle.putInt(it.key, value)
                    is Long -> bundle.putLong(it.key, value)
                    is String -> bundle.putString(it.key, value)
                    is Float -> bundle.putFloat(it.key, value)
                    is Double -> bundle.putDouble(it.key, value)
                    else -> {
                        bundle.putString(it.key, value.toString())
                    }
                }
            }
            // The Firebase event name joins category and action with an underscore.
            FlipboardManager.instance.firebaseAnalytics.logEvent("${event.event_category}_${event.event_action}", bundle)
        }
    }

    init {
        instance = this

        // Renew the session once a day, the first time about a minute before midnight.
        val now = Calendar.getInstance()
        // The time left in the day is computed to the minute, minus one minute. At 23:30 this is
        // 24h minus 23h31m, 29 minutes. At 23:59 the delay is zero, so the first run is immediate.
        val delay = DateUtils.DAY_IN_MILLIS - (now.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + now.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS)
        // The task runs on a dedicated "usage" Timer thread and repeats every day after its first
        // run.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                renewSession()
            }
        }, delay, DateUtils.DAY_IN_MILLIS)
        // Called right away so sessionId is set as soon as the constructor finishes, not only at
        // the first timer run.
        renewSession()
        // Every NetworkAvailable state from the I/O client triggers networkBecameAvailable. Other
        // states are filtered out.
        FlipboardManager.instance.ioClient.stateObservable.filter { event: NetworkState -> event is NetworkAvailable }
          .subscribe(object : Consumer<NetworkState> {
              override fun accept(netAvailable: NetworkState) {
                  networkBecameAvailable()
              }
          })
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonHelper.writeStream(usageEvent, outputStream)
    }

    override fun serialize(usageEvent: Any): String {
        return JsonHelper.toJson(usageEvent)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        val iterator = JsonHelper.streamObjects(inputStream, UsageEvent::class.java)
        // Reads all objects in the stream into one list.
        return iterator.toList()
    }

}
