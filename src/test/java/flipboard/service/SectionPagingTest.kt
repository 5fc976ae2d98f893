package flipboard.service

import com.google.gson.JsonParser
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules a section's reading rests on: its pages by key, and what a refresh keeps, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SectionPagingTest {
    private fun section(remoteId: String): Section =
        FlipboardManager.instance.user.getOrCreateSection(remoteId, "feed", null, "flipboard", null, false)

    private fun ids(section: Section) = section.items.map { it.id }

    @Test
    fun pagesFollowTheKeyOfTheirLastItemUntilTheEnd() {
        val section = section("feed/nature")
        FeedSectionUpdater.refreshSection(section, false)
        Screens.settleUntil { !section.isUpdating }
        assertEquals(20, section.items.size)
        assertEquals("20", section.nextPageKey)

        FeedSectionUpdater.loadMore(section)
        Screens.settleUntil { !section.isUpdating }
        // The last page: the 25 items in the server's order, and the end of the list reached.
        assertEquals((1..25).map { "science-nature-%02d".format(it) }, ids(section))
        assertFalse(section.canFetchMore)

        // At the end, the last key seen asks for nothing more.
        FeedSectionUpdater.loadMore(section)
        Screens.settle(500)
        assertEquals(25, section.items.size)
    }

    @Test
    fun refreshReplacesThePagesWithTheNewestPage() {
        val section = section("feed/running")
        val noNewItems = mutableListOf<Section>()
        Section.eventBus.observable.filter { it is Section.SectionEvent.NoNewItems }.subscribe { noNewItems += it.section }
        FeedSectionUpdater.refreshSection(section, false)
        Screens.settleUntil { !section.isUpdating }
        FeedSectionUpdater.loadMore(section)
        Screens.settleUntil { !section.isUpdating }
        val loaded = ids(section)
        assertEquals(25, loaded.size)

        // Nothing new: the first page again, which the app tells apart as no new items.
        FeedSectionUpdater.refreshSection(section, false)
        // the end-of-stream item ends the update before the event goes out
        Screens.settleUntil { !section.isUpdating && noNewItems.isNotEmpty() }
        assertEquals(loaded.take(20), ids(section))
        assertEquals(listOf(section), noNewItems)

        // A new item heads the refreshed page; the loaded pages after it are dropped until loaded again.
        TestReaderApplication.server.post("feed/running", JsonParser.parseString(
            """{"id": "running-new", "type": "post", "title": "A marathon record", "sourceURL": "https://example.org/running-new"}""").asJsonObject)
        FeedSectionUpdater.refreshSection(section, false)
        Screens.settleUntil { !section.isUpdating }
        assertEquals(listOf("running-new") + loaded.take(19), ids(section))
        assertEquals(1, noNewItems.size)
        assertTrue(section.canFetchMore)
    }
}
