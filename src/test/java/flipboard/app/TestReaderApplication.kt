package flipboard.app

import apiserver.ApiServer
import app.util.ActivityTracker
import flipboard.io.FavoritesManager
import flipboard.service.ResumeNotifier
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * The app as Robolectric runs it (it takes a class named Test + the manifest's application): the
 * app's base-URL settings (API, ad server and issue tracker) point at the API server stand-in, started once on loopback, before the
 * app starts its core.
 */
class TestReaderApplication : ReaderApplication() {
    override fun onCreate() {
        // A device's runtime always has a default handler of uncaught errors; the JVM under Robolectric has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        // A device starts Firebase through the manifest's FirebaseInitProvider, which Robolectric doesn't create.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        // So does the Facebook SDK, through its manifest's FacebookInitProvider.
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(this)
        // Each test's app is a new start of the app, as a new process is on a device: its core starts anew
        // and no screen of an earlier test counts as started.
        CoreInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        ActivityTracker::class.java.getDeclaredField("activeCount").apply { isAccessible = true }.setInt(null, 0)
        ResumeNotifier::class.java.getDeclaredField("lastFetchMs").apply { isAccessible = true }.setLong(null, 0)
        getSharedPreferences("flipboard_settings", MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", server.baseUrl)
            .putString("pref_key_flint_base_url_override", server.baseUrl + "ads/")
            .putString("pref_key_jira_base_url_override", server.baseUrl + "tracker/").commit()
        // The install referrer's wait for a first screen, left by an earlier test's app that started none, ends with that process.
        earlierReferrerWait?.dispose()
        super.onCreate()
        earlierReferrerWait = flipboard.service.InstallReferrerTracker::class.java.getDeclaredField("subscription")
            .apply { isAccessible = true }.get(null) as io.reactivex.rxjava3.disposables.Disposable?
        // The YouTube service check is made once a process (YouTubeHelper); a new process hasn't made it yet.
        flipboard.util.YouTubeHelper::class.java.getDeclaredField("cachedAvailability").apply { isAccessible = true }.setInt(null, -1)
        // The user data cache (favourites and their version) lives in memory across tests; a new install has none.
        FavoritesManager.clearFavorites()
        // So do the widgets' updaters of sections, one per section shown.
        (flipboard.widget.FlipboardWidgetManager::class.java.getDeclaredField("updaters").apply { isAccessible = true }.get(flipboard.widget.FlipboardWidgetManager.manager) as MutableMap<*, *>).clear()
        // AppCompat's list of live screens (a theme change recreates each) outlives a test; a new process has none.
        (androidx.appcompat.app.AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    companion object {
        val server: ApiServer by lazy { ApiServer().apply { start() } }
        private var earlierReferrerWait: io.reactivex.rxjava3.disposables.Disposable? = null
    }
}
