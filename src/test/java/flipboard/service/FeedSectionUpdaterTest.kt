package flipboard.service

import flipboard.app.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A section's refresh and paging against the API server stand-in (25 items a feed, pages of the
 * config's 20): a refresh replaces the items, load-more appends the next page, the feed's end stops paging.
 */
@RunWith(RobolectricTestRunner::class)
class FeedSectionUpdaterTest {
    private fun section(remoteId: String) = Section(remoteId, "feed", remoteId, "flipboard", null, false)

    /** Waits for [section]'s update that [start] sets going to end. */
    private fun update(section: Section, start: () -> Unit) {
        start()
        Screens.settleUntil { !section.isUpdating }
        assertFalse("the update ended", section.isUpdating)
    }

    @Test
    fun refreshTakesTheFirstPageAndLoadMoreAppendsUntilTheFeedEnds() {
        val section = section("feed/gadgets")
        update(section) { assertTrue(FeedSectionUpdater.refreshSection(section, false)) }
        assertEquals((1..20).map { "technology-gadgets-%02d".format(it) }, section.items.map { it.id })
        assertEquals("20", section.nextPageKey)
        assertTrue(section.canFetchMore)
        assertEquals("the metadata item titles the section", "Gadgets", section.tocSection.title)

        update(section) { FeedSectionUpdater.loadMore(section) }
        assertEquals((1..25).map { "technology-gadgets-%02d".format(it) }, section.items.map { it.id })
        assertFalse("the last page ends the feed", section.canFetchMore)

        // at the end no further page is asked for, though the last page key is still there
        FeedSectionUpdater.loadMore(section)
        assertFalse(section.isUpdating)
        assertEquals(25, section.items.size)

        // a refresh starts over from the first page, and paging is possible again
        update(section) { FeedSectionUpdater.refreshSection(section, false) }
        assertEquals(20, section.items.size)
        assertTrue(section.canFetchMore)
    }

    @Test
    fun aSectionTheServerLacksEndsEmptyWithTheServersText() {
        val section = section("feed/none")
        update(section) { FeedSectionUpdater.refreshSection(section, false) }
        assertEquals(emptyList<Any>(), section.items)
        assertEquals("There is no section feed/none", section.meta.noItemsText)
        assertFalse(section.canFetchMore)
    }

    /** Has the app's config pause networking (while no background request runs) and the app's network paused, or not. */
    private fun pauseNetworking(paused: Boolean) {
        val local = java.io.File(FlipboardManager.instance.sharedDirectory, "config.json")
        if (paused) local.writeText("""{"feedFetchInitialItemCount":20,"feedFetchLoadMoreItemCount":20,"disableNetworkingWhenPaused":true}""")
        else listOf(local, java.io.File("$local" + "_processed")).forEach { it.delete() } // the merged copy too, or it is read again
        ConfigLoader::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
        FlipboardManager.instance.ioClient.apply { if (paused) pause() else resume() }
    }

    @Test
    fun aFailedRefreshKeepsTheItemsAndASynchronousOneGetsThroughThePausedNetwork() {
        val section = section("feed/nature")
        update(section) { FeedSectionUpdater.refreshSection(section, false) }
        val items = section.items
        assertEquals(20, items.size)

        val emissions = mutableListOf<Section.Emission>()
        section.updates.observable.subscribe { emissions.add(it) }
        pauseNetworking(true)
        try {
            update(section) { FeedSectionUpdater.refreshSection(section, false) }
            assertTrue(emissions.any { it is Section.Emission.Failure })
            assertSame(items, section.items)

            emissions.clear()
            update(section) { FeedSectionUpdater.refreshSection(section, false, useSynchronousCaching = true) }
            assertFalse(emissions.any { it is Section.Emission.Failure })
            assertEquals(items.map { it.id }, section.items.map { it.id })
            assertNotSame(items, section.items)
        } finally {
            pauseNetworking(false)
        }
    }

    @Test
    fun noRequestGoesOutForASectionBusyUpdatingOrWithoutAPageKey() {
        val section = section("feed/space")
        section.setUpdating(true)
        assertFalse(FeedSectionUpdater.refreshSection(section, false))
        section.setUpdating(false)

        FeedSectionUpdater.loadMore(section)
        assertFalse("no page key, no load-more", section.isUpdating)
    }
}
