/*
 * Builds a network manager whose interceptor chain ends in a local answer, then checks three
 * behaviours. Pausing turns calls into a 503, except calls made inside the background request
 * transformer. The mobile data setting is stored in shared preferences and switches on-demand
 * mode. Response bodies are decoded by their Content-Encoding header. Managers made within one
 * test share the same preferences.
 */
package flipboard.io

import android.content.Context
import io.reactivex.rxjava3.core.Observable
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("network-test", Context.MODE_PRIVATE)

    /** Stands at the end of the chain so no request leaves the machine. */
    private val answer = Interceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("ok".toResponseBody(null)).build()
    }

    /**
     * The third argument returns the captured paused flag each time it is called; the answer
     * interceptor goes in the first list and nothing in the second.
     */
    private fun manager(paused: Boolean) = NetworkManager(prefs, {}, { paused }, listOf(answer), emptyList(), context)

    private val request = Request.Builder().url("https://api.example/v1/items").build()

    @Test
    fun pausedNetworkingAnswersLocallyUnlessABackgroundRequestRuns() {
        val network = manager(paused = true).apply { pause() }
        val blocked = network.httpClient.newCall(request).execute()
        assertEquals(503, blocked.code)
        assertEquals("Our network is paused", blocked.message)

        // The same call, run inside the transformer, reaches the answer interceptor and gets 200
        // although the network is still paused; blockingFirst waits for that one value.
        val codes = Observable.fromCallable { network.httpClient.newCall(request).execute().code }
            .compose(network.backgroundRequestTransformer<Int>("test"))
            .blockingFirst()
        assertEquals(200, codes)
        // Once the stream has completed, the transformer's count of running background requests is
        // back to zero.
        assertEquals(0, network.backgroundRequestCount.get())
        assertEquals(200, manager(paused = false).httpClient.newCall(request).execute().code)
    }

    @Test
    fun mobileDataSettingDecidesOnDemandModeAndIsKept() {
        val network = manager(paused = false)
        assertEquals("enabled", network.getMobileDataSetting())
        network.setMobileDataSetting("disabled")
        assertEquals(true, network.isOnDemandMode())
        assertEquals("none", network.connectionType)
        assertEquals("disabled", prefs.getString("mobile_data", null))
        network.setMobileDataSetting(null)
        assertEquals(false, prefs.contains("mobile_data"))
    }

    @Test
    fun responseStreamsAreDecodedByTheirContentEncoding() {
        val network = manager(paused = false)
        // use closes the gzip stream, which writes its trailer; each response reads a clone, since
        // reading a Buffer drains it.
        val gzipped = Buffer().also { buffer -> GZIPOutputStream(buffer.outputStream()).use { it.write("hello".toByteArray()) } }
        fun response(encoding: String?) = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .apply { if (encoding != null) header("Content-Encoding", encoding) }
            .body(gzipped.clone().readByteArray().toResponseBody(null)).build()
        assertEquals("hello", network.openResponseStream(response("gzip")).reader().readText())
        try {
            network.openResponseStream(response("br"))
            throw AssertionError("unknown encoding accepted")
        } catch (expected: IOException) {
        }
    }
}
