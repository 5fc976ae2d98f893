package flipboard.toolbox.usage

import android.content.Context
import app.util.UrlEncoder
import app.events.AdSubscriber
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Abstract base class for a usage manager. Events submitted to the event bus are batched and uploaded to
 * [usageUrl]; events that fail to upload are cached in a file and sent again when the network becomes available.
 */
abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase : (event: UsageEvent) -> Unit = {},
        private val logToServer: (error: Throwable, details: String) -> Unit
) {

    // Events that could not be uploaded are kept here until the network becomes available again.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")

    // all events are pumped through this bus.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()

    // Computed once at construction, so a later time zone or DST change is not reflected. The
    // offset is in milliseconds, so +5:30 gives 19,800,000 ms / 60 / 1000 = 330 minutes.
    val utcOffsetMinutes: Int = Calendar.getInstance().let {
        (it[Calendar.ZONE_OFFSET] + it[Calendar.DST_OFFSET]) / 60 / 1000
    }

    /**
     * Override these with product-specific values
     */

    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
    abstract val productType: UsageEvent.ProductType
    abstract val version: String

    /**
     * Override these with project-specific values where it makes sense
     */

    open val userId: Long
        get() = 0
    open val sessionId: String?
        get() = null
    open val udid: String?
        get() = null
    open val appMode: String?
        get() = null
    open val network: String?
        get() = null
    open val networkOperatorName: String?
        get() = null
    open val contentGuideEdition: String?
        get() = null
    open val fromBriefing: Boolean?
        get() = null
    open val referringCampaign: String?
        get() = null
    open val isInDarkTheme: Boolean
        get() = false
    open val runningExperiments: String?
        get() = null
    open val activatedVersion: String?
        get() = null
    open val variant: String?
        get() = null



    protected open fun startingUpload() {
    }

    protected open fun finishedUpload() {
    }

    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    // The debounce acts as the buffer boundary. A batch closes only after GROUPING_TIME ms with no
    // new event, so a steady stream of events keeps growing one batch.
    init {

        // Buffer events until none has arrived for a second, then upload them.
        eventBus
                .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map { usageEvents -> deflate(usageEvents) }
                .subscribe { (events, deflated) -> events.let { upload(it, deflated) }}
    }

    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The serialized batch is form-encoded as a single "data" field and then deflated. That is
        // why the request declares a form media type together with Content-Encoding: deflate.
        val payload = "data=${UrlEncoder.encode(serialize(usageEvents))}"
        return usageEvents to UrlEncoder.deflate(payload.toByteArray())
    }

    private val UsageEvent.simpleString: String
        get() = "$event_category/$event_action"

    private fun upload(usageEvents: List<UsageEvent>, deflatedPayload: ByteArray) {
        // Covers an empty batch, such as an empty or missing cache, so no request is sent.
        if (usageEvents.isEmpty()) {
            return
        }

        val requestBody: RequestBody = deflatedPayload.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())

        val request = Request.Builder()
                .url(usageUrl)
                .addHeader("Content-Encoding", "deflate")
                .post(requestBody)
                .build()

        // Paired with finishedUpload(), which runs on both the failure and the response path
        // before any caching.
        startingUpload()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finishedUpload()

                // network issue? Hold the events for later.
                addToCache(usageEvents)

                // Recycled only after addToCache has serialized the events, so the cache receives
                // their contents first.
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                finishedUpload()

                if (!response.isSuccessful) {
                    // Usage service didn't like something. Hold the events for later.
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }

                // contentLength() is -1 when unknown, so it is clamped to 0. For example, a
                // 512-byte request with an unknown response length adds 512.
                val contentLength = response.request.body?.contentLength() ?: -1
                val requestContentLength = if (contentLength > 0) contentLength else 0
                val responseContentLength = response.body?.contentLength() ?: -1
                val responseByteCount = if (responseContentLength > 0) responseContentLength else 0
                bytesTransferred.addAndGet(requestContentLength + responseByteCount)

                UsageEvent.recycle(usageEvents)
                // Closed in every case, including after a failed response, so the connection is
                // released.
                response.body?.close()
            }
        })
    }

    // Synchronized because OkHttp callbacks for different batches can append to the same file
    // concurrently.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // Events are appended as a series of newline-separated values rather than a single JSON document.

        try {
            // Opened in append mode, so events from earlier failures stay until getAndEmptyCache
            // reads them.
            FileOutputStream(usageCacheFile, true).use { fos ->
                usageEvents.forEach {
                    serialize(it, fos)
                    // "\n"
                    fos.write(10)
                }
            }
        } catch (e: IOException) {
            logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map { it.simpleString }}")
        }
    }

    // Reads the cached events and deletes the cache file.
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        // With no cache file, the result is an empty list, and upload then returns without a
        // request.
        var events = emptyList<UsageEvent>()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                events = readValues(it).toList()
                // The file is deleted right after reading. If this upload fails too, its events
                // are appended again to a new file.
                usageCacheFile.delete()
            }
        }
        return events
    }

    // File reading, deflating and enqueueing run on the io scheduler, off the caller's thread.
    fun networkBecameAvailable() {
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map { maps -> deflate(maps) }
                .doOnNext { (events, deflated) -> events.let { upload(it, deflated) } }
                .subscribe(AdSubscriber())
    }



    // A running total across all uploads, counting request plus response bytes whenever the
    // lengths are known.
    val bytesTransferred = AtomicLong()

    // push events into the eventBus, which will handle buffering and periodically uploading batches of events
    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        // Every event goes to the batching bus. The Firebase callback is an extra side channel and
        // defaults to doing nothing.
        eventBus.onNext(usageEvent)
        if(alsoSendToFirebase) {
            sendToFirebase.invoke(usageEvent)
        }
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        /**
         * Returns an identifying string for the app version: the version name and code, followed by `"d"` for
         * debug builds, `"b"` for Flipster builds and nothing otherwise.
         */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            // Debug takes precedence over Flipster. For example, "5.2" with code 4100 in a debug
            // build gives "5.2-4100d".
            return "$versionName-$versionCode" +
                    if (isDebugBuild) "d" else if (isFlipsterBuild) "b" else ""
        }
    }
}
