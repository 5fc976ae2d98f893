/*
 * Tracks connectivity, pause state and the mobile-data setting, and builds the shared OkHttp
 * client. The client's first interceptor answers with a local 503 while the app is paused, unless
 * background requests counted through backgroundRequestTransformer are running. A broadcast
 * receiver feeds connectivity changes into updateState, pause and resume flip the connected flag,
 * and setMobileDataSetting persists the setting. Each change to enabled, connected, wifi or the
 * setting emits NetworkAvailable or NetworkUnavailable on stateObservable. openResponseStream
 * decodes bodies of requests from newRequestBuilder, which ask for gzip or deflate.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import app.util.DisplayUtil
import app.events.SubjectHolder
import app.util.ActivityTracker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Responsible for tracking changes to the network state and making network requests.
 */
class NetworkManager(private val sharedPrefs: SharedPreferences,
                              val log: (String) -> Unit,
                              private val disableNetworkingWhenPaused: () -> Boolean,
                              interceptors: List<Interceptor>,
                              networkInterceptors: List<Interceptor>,
                              private val context: Context) {

    companion object {
        /**
         * SharedPreferences key holding the mobile data setting; when the key is absent, init
         * falls back to "enabled".
         */
        private const val PREF_OFFLINE_MODE = "mobile_data"
    }

    /**
     * Means "not paused" rather than "has a link": only init, pause, resume and updateState write
     * it, and the throttling interceptor reads it.
     */
    var connected = false
        private set

    private var wifi = false
    private var metered = false
    var enabled = true
        private set
    private var mobileDataSetting: String? = null
    /**
     * Read by the throttling interceptor, which lets requests through while paused only if this is
     * above zero.
     */
    val backgroundRequestCount = AtomicInteger()

    val stateObservable: Observable<NetworkState>
        get() = stateSubject.observable
    /**
     * Declared above init so it already exists when init calls setMobileDataSetting, which emits.
     */
    private val stateSubject = SubjectHolder<NetworkState>()

    val httpClient: OkHttpClient
    private val random = Random()
    private val jobIdAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    init {
        connected = !ActivityTracker.hasActiveActivities()
        // mobileDataSetting starts null, so any stored or default value differs, is written back
        // to prefs and emits an initial state.
        setMobileDataSetting(sharedPrefs.getString(PREF_OFFLINE_MODE, "enabled"))

        val builder = OkHttpClient.Builder().apply {
            cookieJar(ApiCookieJar())
            // network throttling while background
            interceptors().add(0, object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    // Read once per request, so both the log line and the check below see the same
                    // count.
                    val backgroundRequestCount = backgroundRequestCount.get()
                    val topRequest = chain.request()
                    // Only blocks while not connected (paused) and the caller reports that networking
                    // should pause; otherwise every request proceeds.
                    if (!hasConnection() && disableNetworkingWhenPaused()) {
                        log("Background request count is $backgroundRequestCount (${topRequest.url})")
                        // Example: paused, disableNetworkingWhenPaused true, count 0 gives the
                        // 503; with count 1 the request proceeds.
                        if (!hasConnection() && backgroundRequestCount <= 0) {
                            // A synthesized reply that never touches the network; callers receive
                            // it like any other response, so they must handle code 503 rather than
                            // an exception.
                            val builder = Response.Builder()
                                    .code(503)
                                    .protocol(Protocol.HTTP_2)
                                    .message("Our network is paused")
                                    .body("Our network is paused".toResponseBody(null))
                                    .request(chain.request())
                            return builder.build()
                        }
                    }
                    return chain.proceed(topRequest)
                }
            })
            // The throttling interceptor sits at index 0, so it runs before these supplied
            // interceptors and can stop a request before they see it.
            interceptors().addAll(interceptors)
            networkInterceptors().addAll(networkInterceptors)
        }
        httpClient = builder.build()

        // network offline-ness listening
        val networkStateChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only connectivity broadcasts are handled; the filter below registers just this
                // action.
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    var connectivityManager: ConnectivityManager? = null
                    try {
                        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        // Unable to get system service; ignore.
                    }

                    if (connectivityManager != null) {
                        // Metered is refreshed on every connectivity broadcast but does not
                        // trigger an emission.
                        setMetered(connectivityManager.isActiveNetworkMetered)

                        val activeNetwork = connectivityManager.activeNetworkInfo
                        val isOnWifi = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
                        val isConnected = activeNetwork != null
                        // Presence of an active network drives enabled, while connected keeps its
                        // current pause/resume value.
                        updateState(isConnected, this@NetworkManager.connected, isOnWifi)
                    } else {
                        // Without the system service the network is treated as enabled and not on
                        // wifi.
                        updateState(true, connected, false)
                    }
                }
            }
        }
        // Registered without a handler, so onReceive runs on the main thread.
        context.registerReceiver(networkStateChangedReceiver, IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
    }

    /** returns a transformer that counts this Observable as a background request while subscribers are subscribed */
    fun <T : Any> backgroundRequestTransformer(requestType: String) : ObservableTransformer<T, T> {
        // doOnSubscribe raises the counter and doFinally lowers it on completion, error or
        // disposal, so two overlapping subscriptions hold it at 2 until both end.
        return ObservableTransformer { upstream : Observable<T> ->
            upstream.doOnSubscribe {
                val backgroundRequestCount = this.backgroundRequestCount.addAndGet(1)
                this.log("Starting background request, count is $backgroundRequestCount ($requestType)")
            }.doFinally {
                val backgroundRequestCount = this.backgroundRequestCount.decrementAndGet()
                this.log("Ending background request, count is $backgroundRequestCount ($requestType)")
            }
        }
    }

    /**
     * Result is always 10 characters: "a-" followed by 8 symbols drawn from the 36-symbol
     * alphabet.
     */
    @Synchronized fun generateJobId(): String {
        val jobId = StringBuilder(10)
        jobId.append("a-")
        for (i in 0 until 8) {
            jobId.append(jobIdAlphabet[random.nextInt(jobIdAlphabet.length)])
        }
        return jobId.toString()
    }

    fun getJobIdHeader(response: Response?): String? {
        // Null when there is no response or the header is absent.
        return response?.header("FL-JOB-ID")
    }

    fun logWebRequest(url: String) {
        // Requests to the metrics host are left out of the log.
        if (!url.startsWith("https://metrics.example/")) {
            log("web request: $url")
        }
    }

    fun isMetered(): Boolean {
        return metered
    }

    fun getMobileDataSetting(): String? {
        return mobileDataSetting
    }

    /**
     * Example: enabled, not on wifi, setting "ondemand" gives "mobile"; setting "disabled" off
     * wifi gives "none".
     */
    val connectionType: String
        get() = when {
            !isNetworkActive -> "none"
            isOnWifi -> "wifi"
            else -> "mobile"
        }

    /**
     * True when the network could be used but pause has cleared connected.
     */
    val isSuspended: Boolean
        get() = isNetworkActive && !hasConnection()

    /**
     * A null setting counts as allowing mobile data, because only the exact string "disabled"
     * blocks it.
     */
    val isNetworkActive: Boolean
        get() = enabled && (wifi || "disabled" != mobileDataSetting)

    fun hasConnection(): Boolean {
        return connected
    }

    val isOnWifi: Boolean
        get() = enabled && wifi

    /** The active network roams. */
    val isRoaming: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isRoaming == true

    /** Off wifi with mobile data turned off in the settings: only wifi may be used. */
    val isWifiOnly: Boolean
        get() = !isOnWifi && mobileDataSetting == "disabled"

    /**
     * Because Accept-Encoding is set explicitly, OkHttp leaves the body compressed, and
     * openResponseStream must decode it.
     */
    fun newRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        builder.addHeader("Accept-Encoding", "gzip, deflate")
        return builder
    }

    fun isOnDemandMode(): Boolean {
        // "disabled" also counts as on-demand off wifi, so this and isWifiOnly can both be true.
        return !isOnWifi && (mobileDataSetting == "ondemand" || mobileDataSetting == "disabled")
    }

    fun isOnDemandVideoOnly(): Boolean {
        return !isOnWifi && mobileDataSetting == "ondemand_video_only"
    }

    fun resume() {
        // Only the connected flag changes; enabled and wifi keep their current values.
        updateState(enabled, true, wifi)
    }

    fun pause() {
        updateState(enabled, false, wifi)
    }

    /**
     * Emits only when at least one of the three inputs actually changes, so repeated broadcasts or
     * pause calls stay silent.
     */
    @Synchronized fun updateState(enabled: Boolean, networkAvailable: Boolean, wifi: Boolean) {
        if (this.enabled != enabled || connected != networkAvailable || this.wifi != wifi) {
            this.enabled = enabled
            this.connected = networkAvailable
            this.wifi = wifi
            // An active, connected network emits NetworkAvailable; any other state emits NetworkUnavailable.
            stateSubject.emit(if (isNetworkActive && hasConnection()) NetworkAvailable(isOnWifi) else NetworkUnavailable())
        }
    }

    fun setMetered(metered: Boolean) {
        this.metered = metered
    }

    fun setMobileDataSetting(mobileDataSetting: String?) {
        // An unchanged value skips the prefs write and the emission.
        if (this.mobileDataSetting == mobileDataSetting) {
            return
        }
        this.mobileDataSetting = mobileDataSetting
        if (mobileDataSetting == null) {
            // Removing the key makes the next construction fall back to "enabled".
            sharedPrefs.edit().remove(PREF_OFFLINE_MODE).apply()
        } else {
            sharedPrefs.edit().putString(PREF_OFFLINE_MODE, mobileDataSetting).apply()
        }
        // Emits after every changed setting, even when the derived available/unavailable state is
        // the same as before.
        stateSubject.emit(if (isNetworkActive && hasConnection()) NetworkAvailable(isOnWifi) else NetworkUnavailable())
    }

    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // On the main thread a stack trace is printed as a warning, but the method continues.
        if (DisplayUtil.isMainThread) {
            val t = IOException("warning: opening connection on UI thread")
            t.printStackTrace()
        }
        if (response == null) {
            throw IOException("null response")
        }
        val body = response.body ?: throw IOException("null response entity")

        log("request input " + response.request.url)

        var input = body.byteStream()
        val contentEncoding = response.header("Content-Encoding")
        // Without a Content-Encoding header, the raw body stream is returned; any encoding other
        // than gzip or deflate throws.
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                input = GZIPInputStream(input)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                input = InflaterInputStream(input)
            } else {
                throw IOException("unknown content encoding: $contentEncoding")
            }
        }

        // The caller owns the returned stream and must close it.
        return input
    }

    /** Whether the screen has at least full-HD pixels, so larger images are worth sending. */
    fun isHighResolution(): Boolean =
        context.resources.displayMetrics.let { it.widthPixels.toLong() * it.heightPixels >= 1920L * 1080L }
}
