/*
 * Reads newline-separated JSON objects through the JSON helper's streaming reader into FeedItems,
 * then checks which ValidItem subtype toValidItem makes of each, or whether it returns null. The
 * tests cover a mixed feed with metadata, a post with inline images and a caption, a roundup and a
 * group. They also cover a list of items that each lack something their type needs, and how video
 * and audio items choose their URLs.
 */
package flipboard.model

import app.store.JsonHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A feed response, one JSON object a line as the server streams it, read into FeedItems and made ValidItems. */
@RunWith(RobolectricTestRunner::class)
class ValidItemConverterTest {
    /**
     * Has a sized URL and dimensions, so it converts to a valid image, unlike the original-only
     * image used beside it.
     */
    private val img = """{"largeURL":"https://img.example/a.jpg","original_width":400,"original_height":300}"""

    /**
     * Flattens each object onto one line, so the reader sees one object a line; filterNotNull
     * drops any null the reader yields.
     */
    private fun feed(vararg lines: String): List<FeedItem> =
        JsonHelper.streamObjects(lines.joinToString("\n") { it.replace("\n", " ") }.byteInputStream(), FeedItem::class.java).asSequence().filterNotNull().toList()

    /**
     * single fails the test unless exactly one object was read.
     */
    private fun item(json: String): FeedItem = feed(json).single()

    @Test
    fun aStreamedFeedBecomesItsKindsOfValidItems() {
        val items = feed(
            """{"type":"metadata","sectionID":"feed/a","section":{"remoteid":"feed/a","title":"A"}}""",
            """{"type":"post","id":"p1","sectionID":"feed/a","title":"Title","sourceURL":"https://s.example/1","dateCreated":0,
               "inlineImage":$img,"inlineItems":[{"type":"image","image":$img},{"type":"image","image":{"originalURL":"https://img.example/o.jpg"}}],
               "referredByItems":[{"type":"status","id":"s1","text":"Look"}]}""",
            "{not json",
            """{"type":"post","id":"p2","title":"Roundup","sourceURL":"https://s.example/2","similarItems":[{"type":"post","id":"x"}]}""",
            """{"type":"group","id":"g1","title":"Group","items":[{"type":"status","id":"c1","text":"Hi"},{"type":"status","id":"c2","text":" "}]}""",
            """{"type":"metadata","sectionID":"feed/a","EOS":true,"neverLoadMore":true}"""
        )
        // the malformed line is skipped; the metadata lines are read but convert to nothing
        assertEquals(5, items.size)
        // Both metadata lines come back as null, while the three content items keep their ids.
        assertEquals(listOf(null, "p1", "p2", "g1", null), items.map { it.toValidItem()?.id })

        val post = items[1].toValidItem() as PostItem
        assertEquals("Title", post.title)
        assertEquals(2, post.images.size) // the inline image and the valid image inline item
        // A dateCreated of 0 is read as no date.
        assertNull(post.dateCreated)
        // With no contentQuality in the JSON, the default is used.
        assertEquals(CONTENT_QUALITY_DEFAULT, post.contentQuality)
        // The caption comes from the status in referredByItems.
        assertEquals("Look", post.captionItem!!.text)

        // A post with similarItems becomes a roundup.
        assertTrue(items[2].toValidItem() is RoundupItem)

        val group = items[3].toValidItem() as FranchiseItem
        assertEquals(listOf("c1"), group.items.map { it.id }) // the blank status is dropped
        // Children of a group are marked as in a group; the group itself is not.
        assertTrue(group.items.single().isInGroup)
        assertEquals(false, group.isInGroup)
    }

    @Test
    fun itemsLackingWhatTheirTypeNeedsAreRejected() {
        // Each JSON is passed as the assertion message, so a failure names the item that was
        // wrongly accepted.
        listOf(
            """{"type":"post","title":"No id","sourceURL":"https://s.example/1"}""",
            """{"type":"post","id":"p","title":"  ","sourceURL":"https://s.example/1"}""",
            """{"type":"post","id":"p","title":"No source"}""",
            """{"type":"status","id":"s","text":""}""",
            """{"type":"image","id":"i","sourceURL":"https://s.example/1","image":{"originalURL":"https://img.example/o.jpg"}}""",
            """{"type":"section","id":"l","title":"No link","sourceURL":"https://s.example/1"}""",
            """{"type":"audio","id":"a","title":"No audio"}""",
            """{"type":"video","id":"v","sourceDomain":"youtube.com","sourceURL":"https://youtube.example/v"}""",
            """{"type":"somethingNew","id":"u"}"""
        ).forEach { assertNull(it, item(it).toValidItem()) }
    }

    @Test
    fun mediaTakeTheirUrlsByPreference() {
        val video = item("""{"type":"video","id":"v","title":"V","sourceURL":"https://s.example/v","videoSiteURL":"https://s.example/site",
            "h264URL":"https://s.example/v.mp4","duration":0}""").toValidItem() as VideoUrlItem
        // h264URL is taken before videoSiteURL when both are set, and a duration of 0 becomes
        // null.
        assertEquals("https://s.example/v.mp4", video.videoUrl)
        assertNull(video.duration)
        // Without h264URL, videoSiteURL is used.
        assertEquals("https://s.example/site",
            (item("""{"type":"video","id":"v","title":"V","sourceURL":"https://s.example/v","videoSiteURL":"https://s.example/site"}""").toValidItem() as VideoUrlItem).videoUrl)

        // the audio comes from the first inline item, the description from the item itself
        val audio = item("""{"type":"audio","id":"a","description":"About","inlineItems":[{"type":"audio","title":"Song","audioURL":"https://s.example/a.mp3"}]}""")
            .toValidItem() as AudioItem
        assertEquals(listOf("a", "https://s.example/a.mp3", "Song", "About"), listOf(audio.id, audio.mediaUrl, audio.title, audio.description))

        // an unknown type with a source URL is still shown as a plain link
        assertTrue(item("""{"type":"somethingNew","id":"u","sourceURL":"https://s.example/u"}""").toValidItem() is UnknownItem)
    }
}
