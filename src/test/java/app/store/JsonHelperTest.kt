/*
 * Tests JsonHelper's reading and writing. Fields the model lacks are kept through
 * UnknownFieldsHolder and written back, numbers in that kept map get big types, and malformed
 * input gives null or an empty list. Newline-separated objects stream out one at a time, and
 * FilePersister keeps each key as a file under its directory.
 */
package app.store

import app.toolkit.cache.FilePersister
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.BigInteger

/**
 * A model that keeps unknown fields. The map is marked transient so it is not written as a field
 * of its own; JsonHelper reaches it through the two overrides.
 */
class Story : UnknownFieldsHolder {
    var title: String? = null
    var count: Int = 0
    @Transient
    private var unknown: Map<String, Any>? = null

    override fun getUnknownElements(): Map<String, Any>? = unknown

    override fun setUnknownElements(map: Map<String, Any>?) {
        unknown = map
    }
}

class JsonHelperTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        JsonHelper.registerTypes(Story::class.java)
    }

    @Test
    fun serverFieldsTheModelLacksSurviveARoundTripAndKnownFieldsWin() {
        // "extra" has no property on Story, so it can only come back out through the kept map.
        val story = JsonHelper.fromJson("""{"title":"a","count":3,"extra":{"tags":["x"],"n":7}}""", Story::class.java)!!
        assertEquals("a", story.title)
        assertEquals(3, story.count)

        story.title = "b"
        val out = JsonParser.parseString(JsonHelper.toJson(story)).asJsonObject
        // Title "b" is written although the kept map still holds the input's "a", so on output the
        // model's fields override the kept ones.
        assertEquals("b", out["title"].asString)
        assertEquals(3, out["count"].asInt)
        // The unknown nested object is written back unchanged.
        assertEquals(JsonParser.parseString("""{"tags":["x"],"n":7}"""), out["extra"])
        // the kept fields are back on the model after the write
        assertEquals("a", story.unknownElements!!["title"])
    }

    @Test
    fun keptNumbersAreBigIntegersUnlessFractional() {
        val story = JsonHelper.fromJson("""{"count":12,"ratio":1.5,"list":[1e3]}""", Story::class.java)!!
        val kept = story.unknownElements!!
        // Even count, a model field, appears in the kept map, as a BigInteger because 12 has no
        // fraction.
        assertEquals(BigInteger("12"), kept["count"])
        assertEquals(BigDecimal("1.5"), kept["ratio"])
        // 1e3 is whole but written with an exponent, so inside the list it stays a BigDecimal.
        assertEquals(listOf(BigDecimal("1e3")), kept["list"])
    }

    @Test
    fun malformedInputGivesNullOrAnEmptyList() {
        // Truncated input gives null for a single object, for both text and bytes, and an empty
        // list for a list rather than an exception.
        assertNull(JsonHelper.fromJson("""{"title":""", Story::class.java))
        assertNull(JsonHelper.fromBytes("[1,".toByteArray(), Story::class.java))
        assertEquals(emptyList<Story>(), JsonHelper.fromJsonList("""[{"title":"a"},""", object : TypeToken<List<Story>>() {}))
    }

    @Test
    fun streamedLinesBecomeOneObjectEachAndTheStreamIsClosed() {
        var closed = false
        // Overrides close to record whether streamObjects closes the stream it was given.
        val stream = object : ByteArrayInputStream("{\"title\":\"a\"}\n{\"title\":\"b\"}\n".toByteArray()) {
            override fun close() {
                closed = true
                super.close()
            }
        }
        // toList drains the sequence; two lines give two objects.
        val stories = JsonHelper.streamObjects(stream, Story::class.java).toList()
        assertEquals(listOf("a", "b"), stories.map { it.title })
        // The stream is closed once the sequence is exhausted.
        assertTrue(closed)
    }

    @Test
    fun filePersisterStoresEachKeyAsAJsonFileUnderItsDirectory() {
        val dir = tmp.newFolder("cache")
        val persister = FilePersister(dir, FileStore())
        // A key containing a slash is accepted, and dump reports it back unchanged.
        persister.save("sections/top", Story().apply { title = "t" })
        persister.save("version", 4)

        assertEquals("t", persister.load("sections/top", Story::class.java)!!.title)
        assertEquals(setOf("sections/top", "version"), persister.dump.keys)

        persister.remove("sections/top")
        assertNull(persister.load("sections/top", Story::class.java))
        persister.clear()
        // listFiles()!! shows that clear leaves the directory itself but removes every file in it.
        assertFalse(dir.listFiles()!!.isNotEmpty())
    }
}
