/*
 * Checks that LruCachePersister over a FilePersister serves a saved object from memory and also
 * writes it to disk. A fresh cache over the same folder then loads it from the file, and clear
 * empties both layers.
 */
package app.cache

import app.store.FileStore
import app.store.JsonHelper
import app.toolkit.cache.FilePersister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LruCachePersisterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    class Favorites(val ids: List<String>)

    @Test
    fun savedValuesAreServedFromMemoryAndReachTheFilesForTheNextCache() {
        // Registers JsonHelper's types before anything is written or read as JSON.
        JsonHelper.registerTypes()
        val dir = tmp.newFolder("user-data-cache")
        val cache = LruCachePersister(FilePersister(dir, FileStore()), 1)
        val favorites = Favorites(listOf("sports", "news"))
        cache.save("favorites", favorites)
        // assertSame: the first cache returns the very object that was saved, not a decoded copy.
        assertSame(favorites, cache.load("favorites", Favorites::class.java))

        val file = File(dir, "favorites")
        // Polls for up to five seconds until the file decodes, since save returns without waiting
        // for the file to exist.
        val deadline = System.currentTimeMillis() + 5000
        while (JsonHelper.readFile(file, Favorites::class.java) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        // A second cache over the same folder starts with nothing in memory.
        val reopened = LruCachePersister(FilePersister(dir, FileStore()), 1)
        // The reopened cache has nothing in memory, so this value can only have come from the
        // file.
        assertEquals(listOf("sports", "news"), reopened.load("favorites", Favorites::class.java)!!.ids)
        // dump lists exactly the one key now held.
        assertEquals(setOf("favorites"), reopened.dump.keys)

        reopened.clear()
        assertNull(reopened.load("favorites", Favorites::class.java))
        assertNull(reopened.loadWithType<Favorites>("favorites", Favorites::class.java))
        // A third cache, built without the size argument, still finds nothing, so clear removed
        // the file as well.
        assertNull(LruCachePersister(FilePersister(dir, FileStore())).load("favorites", Favorites::class.java))
    }
}
