package flipboard.toolbox.usage

import android.content.Context
import android.content.ContextWrapper
import app.store.JsonHelper
import app.store.toList
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.InflaterInputStream

class UsageManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class TestManager(context: Context, client: OkHttpClient) :
        UsageManager(context, client, logToServer = { _, _ -> }) {
        val sent = LinkedBlockingQueue<List<String>>()

        override val usageUrl = "http://usage.test/v2"
        override val productType = UsageEvent.ProductType.android
        override val version = "4.2"

        override fun serialize(usageEvent: Any): String = JsonHelper.toJson(usageEvent)
        override fun serialize(usageEvent: Any, outputStream: OutputStream) = JsonHelper.writeStream(usageEvent, outputStream)
        override fun readValues(inputStream: InputStream): List<UsageEvent> =
            JsonHelper.streamObjects(inputStream, UsageEvent::class.java).toList()

        override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
            sent.put(usageEvents.map { "${it.event_category}/${it.event_action}" })
        }
    }

    @Test
    fun batchIsPostedDeflatedAndAFailedOneIsCachedAndResentWhenTheNetworkReturns() {
        JsonHelper.registerTypes()
        val filesDir = tmp.newFolder("files")
        val context = object : ContextWrapper(null) {
            override fun getFilesDir(): File = filesDir
        }
        val bodies = LinkedBlockingQueue<String>()
        val codes = CopyOnWriteArrayList(listOf(503, 200))
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request: Request = chain.request()
            assertEquals("deflate", request.header("Content-Encoding"))
            val buffer = Buffer()
            request.body!!.writeTo(buffer)
            bodies.put(InflaterInputStream(buffer.inputStream()).reader().readText())
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                .code(codes.removeAt(0)).message("").body("".toResponseBody()).build()
        }.build()
        val manager = TestManager(context, client)
        UsageEvent.usageManager = manager

        val first = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
        first.set(UsageEvent.CommonEventData.section_id, "sports").submit()
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section).submit()

        val payload = bodies.poll(10, TimeUnit.SECONDS)!!
        assertTrue(payload, payload.startsWith("data="))
        val events = JsonParser.parseString(URLDecoder.decode(payload.removePrefix("data="), "UTF-8")).asJsonArray
        assertEquals(listOf("enter", "exit"), events.map { it.asJsonObject["event_action"].asString })
        assertEquals("sports", events[0].asJsonObject["event_data"].asJsonObject["section_id"].asString)

        // The refused batch waits in the cache file, one event a line.
        val cache = File(filesDir, "usage-events.json")
        val deadline = System.currentTimeMillis() + 5000
        while ((!cache.exists() || cache.readLines().size < 2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(2, cache.readLines().size)

        manager.networkBecameAvailable()
        assertEquals(listOf("section/enter", "section/exit"), manager.sent.poll(10, TimeUnit.SECONDS))
        assertFalse(cache.exists())
        assertEquals(payload, bodies.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aRecycledEventComesBackFromCreateClearedForItsNextUse() {
        JsonHelper.registerTypes()
        val filesDir = tmp.newFolder("files")
        UsageEvent.usageManager = TestManager(object : ContextWrapper(null) {
            override fun getFilesDir(): File = filesDir
        }, OkHttpClient())
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, "sports")
        UsageEvent.recycle(listOf(event))

        val next = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.item)
        assertSame(event, next)
        assertTrue(next.event_data!!.isEmpty())
        assertEquals(UsageEvent.EventAction.tap, next.event_action)
        assertEquals(UsageEvent.EventCategory.item, next.event_category)
    }
}
