package flipboard.service

import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** config.json: the local copy read and merged with the device's idiom, and the server's copy taking over. */
@RunWith(RobolectricTestRunner::class)
class ConfigLoaderTest {
    private val local: File
        get() = File(FlipboardManager.instance.sharedDirectory, "config.json")

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            Thread.sleep(20)
        }
    }

    /** Forgets the loaded config, as a new start of the app would. */
    private fun forgetConfig() {
        ConfigLoader::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
    }

    @Before
    fun setUp() {
        // the app's start fetches the server's copy; it must not land over the copies written here
        waitFor("the start's config.json is stored") {
            FlipboardManager.instance.appPreferences.getString("watched_file_etag_config.json", null) != null
        }
        // the fetch announces its copy just after storing the ETag; that announcement must be past too
        Thread.sleep(300)
        forgetConfig()
    }

    @After
    fun tearDown() {
        // the copy bundled with the app stands in again for the tests that follow
        local.delete()
        forgetConfig()
    }

    @Test
    fun aMalformedFileGivesDefaultsUntilAValidOneIsThereAndTheDeviceIdiomWins() {
        local.writeText("""{"feedFetchInitialItemCount":""")
        assertEquals(0, ConfigLoader.getConfig().feedFetchInitialItemCount)

        local.writeText("""{"feedFetchInitialItemCount":7,"feedFetchLoadMoreItemCount":5,
            "idioms":{"phone":{"feedFetchLoadMoreItemCount":9},"tablet":{"feedFetchLoadMoreItemCount":11}}}""")
        local.setLastModified(local.lastModified() + 2000)
        val config = ConfigLoader.getConfig()
        assertEquals(7, config.feedFetchInitialItemCount)
        assertEquals(9, config.feedFetchLoadMoreItemCount)
        assertSame("a valid config is kept", config, ConfigLoader.getConfig())
    }

    @Test
    fun theServersNewCopyReplacesTheLoadedConfig() {
        local.writeText("""{"feedFetchInitialItemCount":7}""")
        local.setLastModified(local.lastModified() + 2000)
        assertEquals(7, ConfigLoader.getConfig().feedFetchInitialItemCount)

        // with no ETag kept, the server sends its copy (20 items a page), which is stored and taken in
        FlipboardManager.instance.appPreferences.edit().remove("watched_file_etag_config.json").commit()
        FlipboardManager.instance.getOrCreateWatchedFile("config.json").refresh()
        waitFor("the server's config is loaded") { ConfigLoader.getConfig().feedFetchInitialItemCount == 20 }
    }

    @Test
    fun aCopyStoredWhileTheMergedOneIsWrittenIsReadAtTheNextStart() {
        local.writeText("""{"feedFetchInitialItemCount":7}""")
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            assertEquals(7, ConfigLoader.getConfig().feedFetchInitialItemCount)
            // a newer copy is stored before the merged copy of the first is written
            local.writeText("""{"feedFetchInitialItemCount":8}""")
            local.setLastModified(local.lastModified() + 2000)
            io.triggerActions()
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        forgetConfig()
        assertEquals(8, ConfigLoader.getConfig().feedFetchInitialItemCount)
    }
}
