/*
 * Records API requests with their decoded JSON responses to a cache directory, one file per entry,
 * and keeps only the 50 newest files. The interceptor passes every response or IOException through
 * unchanged after logging, so logging never alters what callers get. writeEntry saves and then
 * trims under a lock, and loadEntries reads the files back newest first by modification time.
 */
package flipboard.io

import android.util.Log
import androidx.collection.ArrayMap
import app.store.JsonHelper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs up to the last 50 requests made by the app to disk in a JSON file format.
 */
object RequestLogger {
    private val logDir: File

    /**
     * Entries are only written for API requests that received a response; other requests pass
     * through untouched.
     */
    val loggingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val logEntry = RequestLogEntry().apply {
                url = request.url.toString()
                startTimeUTC = System.currentTimeMillis()
            }

            var response: Response? = null
            var exception: IOException? = null
            try {
                response = chain.proceed(request)
                // Replaced with the URL of the final request, which may differ after redirects or
                // later interceptors rewrite it.
                logEntry.url = response.request.url.toString()
            } catch (ex: IOException) {
                exception = ex
            }
            // Don't write log entries for external URLs or failed requests
            if (!logEntry.isFlipboardApiRequest || response == null) {
                // Rethrows the captured IOException, otherwise returns the response.
                return exception?.let { throw it } ?: response!!
            }

            try {
                logEntry.flJobId = (FlipboardManager.instance.ioClient).getJobIdHeader(response)
                logEntry.httpMethod = request.method

                if (exception != null) {
                    logEntry.response = ArrayMap<String, Any?>().apply { put("exception", exception) }
                } else {
                    logEntry.statusCode = response!!.code
                    // peekBody buffers a copy in memory and leaves the original body unread for
                    // the caller.
                    val responseBody = response.peekBody(Int.MAX_VALUE.toLong())
                    logEntry.responseSizeBytes = responseBody.contentLength()

                    var input = responseBody.byteStream()
                    // Unlike openResponseStream, an unknown encoding is not an error here: the raw
                    // bytes are parsed as they are.
                    response.header("Content-Encoding")?.let { contentEncoding ->
                        when {
                            contentEncoding.equals("gzip", true) ->
                                input = GZIPInputStream(input)
                            contentEncoding.equals("deflate", true) ->
                                input = InflaterInputStream(input)
                        }
                    }

                    // feed update responses are read object by object
                    if (logEntry.url.contains("updateFeed")) {
                        val iterator = JsonHelper.streamObjects(input, MutableMap::class.java)
                        try {
                            val list = ArrayList<Any?>()
                            for (item in iterator) {
                                list.add(item)
                            }
                            logEntry.response = ArrayMap<String, Any?>().apply { put("streamed", list) }
                        } catch (ex: OutOfMemoryError) {
                            Log.e(FlipLog.tag, "Out of memory parsing network request response for debugging", ex)
                            logEntry.response = ArrayMap<String, Any?>().apply {
                                put("client-side error", "out of memory while parsing for this log entry")
                            }
                        } finally {
                            // Closed on success, on out-of-memory and on any other failure.
                            iterator.close()
                        }
                    } else {
                        logEntry.response = JsonHelper.readStream(input, MutableMap::class.java)
                    }
                }
            } catch(ex: Exception) {
                // Any parsing or header failure is recorded in the entry instead of breaking the
                // request.
                Log.d(FlipLog.tag, "Request was: ${logEntry.url}", ex)
                logEntry.response = ArrayMap<String, Any?>().apply { put("client-side error", ex.message) }
            }
            // The entry is marked finished and written even when its response holds only an error
            // note.
            logEntry.finished = true
            writeEntry(logEntry)
            return exception?.let { throw it } ?: response!!
        }
    }

    /**
     * A plain file at the directory's path is deleted first, so that mkdirs can create the
     * directory.
     */
    init {
        logDir = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs")
        if (logDir.isFile) {
            logDir.delete()
        }
        logDir.mkdirs()
    }

    @Synchronized
    private fun writeEntry(entry: RequestLogEntry) {
        val fileName = "${entry.startTimeUTC}-${System.currentTimeMillis()}.json"
        val file = File(logDir, fileName)
        file.delete()
        JsonHelper.writeFile(entry, file)

        val files = logDir.listFiles()
        if (files != null) {
            for (f in files.sortedWith(NewestFirstFileComparator()).drop(50)) {
                f.delete()
            }
        }
    }

    /**
     * Files that fail to parse are skipped; if the directory cannot be listed, an empty list is
     * returned.
     */
    fun loadEntries(): List<RequestLogEntry> {
        logDir.listFiles()?.let { files ->
            val result = mutableListOf<RequestLogEntry>()
            for (f in files.sortedWith(NewestFirstComparator())) {
                val entry = JsonHelper.readFile(f, RequestLogEntry::class.java)
                if (entry != null) {
                    result.add(entry)
                }
            }
            return result
        }
        return emptyList<RequestLogEntry>()
    }

    /**
     * Casts each element to File and orders by lastModified descending, so the newest comes first.
     */
    internal class NewestFirstFileComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
        }
    }

    internal class NewestFirstComparator<T> : Comparator<T> {
        /**
         * Same ordering as NewestFirstFileComparator: newest lastModified first, elements cast to
         * File.
         */
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
        }
    }
}
