package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.content.res.AssetManager
import android.graphics.Typeface
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import app.store.JsonHelper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.activities.FlipboardActivity
import flipboard.app.BuildConfig
import flipboard.fcm.FcmManager
import flipboard.media.AudioPlaybackController
import flipboard.preference.AppRestarter
import flipboard.model.ConfigService
import flipboard.io.NetworkManager
import flipboard.util.FlipLog
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The app's central singleton: its context and preferences, the device class and the main and
 * io threads. Created once when the app starts.
 */
class FlipboardManager(val appContext: Context) {
    init {
        instance = this
    }

    val appPreferences: SharedPreferences
        get() = AppPreferences.settingsPreferences
    val resources: Resources
        get() = appContext.resources
    /** A tablet by screen size, unless the developer setting "pref_app_mode_override" says otherwise. */
    val isTabletDevice = when (appPreferences.getString("pref_app_mode_override", null)) {
        "Phone" -> false
        "Tablet" -> true
        else -> appContext.resources.configuration.smallestScreenWidthDp >= 600
    }
    /** A prompt to sign in to a service again is showing. */
    var isReloggingIn = false

    /** The app's screen that the user sees, if one is resumed. */
    fun getCurrentActivity(): Activity? = FlipboardActivity.resumedActivity

    /** The first run is behind the user. */
    val isSetupDone: Boolean
        get() = !isFirstLaunch

    /** The home waits until the first run is done. */
    fun shouldSkipHomeCarousel() = isFirstLaunch

    /** The briefing companion build, which this one isn't. */
    fun isBriefingPlus() = isBoxerApp

    /** Topics are offered in the device's language (English). */
    val isTopicLocale: Boolean
        get() = Locale.getDefault().language == Locale.ENGLISH.language

    /** Phones get the home carousel; tablets the table of contents. */
    fun useHomeCarousel() = isPhone

    /** The layouts need a screen at least 320dp wide. */
    fun isScreenSizeSupported() = appContext.resources.configuration.smallestScreenWidthDp >= 320
    val isPhone
        get() = !isTabletDevice
    /** The config's idiom for this device. */
    val deviceClass
        get() = if (isTabletDevice) "tablet" else "phone"
    val isBoxerApp = false
    val assets: AssetManager
        get() = appContext.assets
    val sharedDirectory = File(appContext.filesDir, "shared").apply { mkdirs() }
    val crashInfo = CrashInfo()
    val log = FlipLog.main
    val firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics by lazy {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(appContext)
    }
    val isSamsungFoldDevice = Build.MANUFACTURER.equals("samsung", true) && Build.MODEL.startsWith("SM-F")

    val versionName: String = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
    @Suppress("DEPRECATION")
    val buildNumber: Int = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode

    /** How often the app was launched; the usage manager counts each session. */
    val launchCount
        get() = appPreferences.getInt("launchCount", 0)

    /** The version first installed, or the one a referrer named. */
    val installedVersion: String
        get() = appPreferences.getString("installed_version", null)
            ?: versionName.also { appPreferences.edit().putString("installed_version", it).apply() }

    fun clearInstalledVersion() = appPreferences.edit().remove("installed_version").apply()

    /** "4.2.70" as 4002070000: up to four parts of three digits each, so versions compare as numbers. */
    fun parseVersionNumber(version: String): Long {
        val parts = version.split('.').map { part -> part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0L }
        return (parts.take(4) + List(maxOf(0, 4 - parts.size)) { 0L }).fold(0L) { number, part -> number * 1000 + part.coerceAtMost(999) }
    }

    /** This install's id, made once and kept out of backups. */
    /** A second random id of this install, for the video service's cookies. */
    val tuuid: String by lazy {
        appPreferences.getString("tuuid", null) ?: UUID.randomUUID().toString().also { appPreferences.edit().putString("tuuid", it).apply() }
    }

    /** The app's type faces, from the system's families. */
    val regularTypeface: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val mediumTypeface: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val lightTypeface: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val boldTypeface: Typeface = Typeface.DEFAULT_BOLD
    val defaultTypeface: Typeface = Typeface.DEFAULT
    val boldSerifTypeface: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val storyboardTypeface: Typeface = Typeface.SERIF

    /** The face a layout names by weight ("normal", "medium", "light", "bold"). */
    fun getTypefaceByName(name: String?): Typeface = when (name) {
        "medium" -> mediumTypeface
        "light" -> lightTypeface
        "bold" -> boldTypeface
        else -> regularTypeface
    }

    /** The face for a server's text overlay: its weight ("bold" or not) in a "serif" or sans type. */
    fun getTypefaceByWeightAndType(weight: String, type: String): Typeface =
        Typeface.create(if (type == "serif") Typeface.SERIF else Typeface.SANS_SERIF, if (weight == "bold") Typeface.BOLD else Typeface.NORMAL)

    /** Every page layout of the section pages. */
    val sectionPageTemplates: List<SectionPageTemplate>
        get() = SectionPageTemplates.getAllTemplates()

    fun findTemplateByName(name: String) = sectionPageTemplates.firstOrNull { it.name == name }

    /** Drops the user's sections of [service]. */
    fun removeSectionsForService(service: String) {
        user.sections.filter { it.serviceOrDefault == service }.forEach { user.removeSectionsByRemoteId(it.remoteId) }
    }

    val udid: String? by lazy {
        val preferences = AppPreferences.noBackupPreferences
        preferences.getString("udid", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("udid", it).apply() }
    }

    /** Fetches and caches the social activity of items. */
    val activityCache: ActivityCache by lazy(DefaultInstanceFactory())

    // Internal builds keep the last API requests for the request logs (RequestLogger).
    val ioClient: NetworkManager = NetworkManager(appPreferences, DebugLogger(FlipLog.getLogger("network")), NetworkingPausedCheck(),
        if (hasInternalBuild()) listOf(flipboard.io.RequestLogger.loggingInterceptor) else emptyList(), emptyList(), appContext)
    val flapClient by lazy { DefaultModelFactory()() }
    val accountStore = AccountStore()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private val watchedFiles = mutableMapOf<String, WatchedFile>()

    /** Locks the files' map alone: ConfigLoader asks for its file under its own lock, which a thread in [user] may wait for. */
    fun getOrCreateWatchedFile(name: String) = synchronized(watchedFiles) { watchedFiles.getOrPut(name) { WatchedFile(File(sharedDirectory, name)) } }

    private var currentUser: UserSession? = null

    /** The signed-in user, or the anonymous user ("0") until one signs in. */
    val user: UserSession
        get() = currentUser ?: synchronized(this) {
            currentUser ?: UserSession(appPreferences.getString("uid", null) ?: "0").also { currentUser = it }
        }

    /** A section of a service other than the app's own, which needs the user's account there. */
    fun requiresServiceAccount(remoteId: String) = remoteId.startsWith("auth/") && !remoteId.startsWith("auth/flipboard/")

    /** The server asked to drop the user: their rows go and an anonymous user starts. */
    fun onUserReset() {
        deleteUserRows(user)
        appPreferences.edit().remove("pref_api_access_token").remove("pref_api_refresh_token").apply()
        switchUser(UserSession("0"))
    }

    /** Drops the current user for an anonymous one, their rows with them. */
    fun reset() = onUserReset()

    /** Deletes every user's rows and the app's settings. */
    fun clearAllUserData() {
        for (table in listOf("userstate", "sections", "accounts", "magazines")) {
            runInTable(table, object : TableTransaction() {
                override fun execute() {
                    delete(null, null)
                }
            })
        }
        appPreferences.edit().clear().apply()
    }

    /** Signs the user out, drops their data and starts the app afresh, at the first run. */
    fun logoutAndRestart(activity: Activity?) {
        reset()
        appPreferences.edit().remove("first_launch_done").apply()
        activity?.let { AppRestarter.restartApp(it) }
    }

    fun switchUser(newUser: UserSession) {
        val previous = currentUser
        currentUser = newUser
        appPreferences.edit().putString("uid", newUser.uid).apply()
        FcmManager.onUserChanged(newUser, previous)
        eventBus.emit(newUser)
    }

    /** Where the next screen was opened from, for the usage events. */
    private var pendingNavFrom: String? = null

    fun setPendingNavFrom(navFrom: String) {
        pendingNavFrom = navFrom
    }

    /** True until the first run (cover, topics, account) is done. */
    val isFirstLaunch: Boolean
        get() = !appPreferences.getBoolean("first_launch_done", false)

    fun markFirstLaunchDone() = appPreferences.edit().putBoolean("first_launch_done", true).apply()

    fun ensurePushSettings(user: UserSession) = FcmManager.onUserLogin(user)

    /** Sync for a user without an account waits until the user signs in. */
    fun isSyncDeferred() = true

    /** Deletes the rows of a user who is no longer the current one. */
    fun deleteUserRows(user: UserSession) {
        for (table in listOf("userstate", "sections", "accounts", "magazines")) {
            runInTable(table, object : TableTransaction() {
                override fun execute() {
                    delete("uid = ?", arrayOf(user.uid))
                }
            })
        }
    }

    val sharedTimer = SafeTimer("shared", true)

    fun runDelayed(delayMillis: Long, runnable: Runnable) = mainHandler.postDelayed(runnable, delayMillis)

    fun runDelayedFunction(delayMillis: Long, function: () -> Unit) = runDelayed(delayMillis, Runnable(function))

    /** The service of [id] that services.json describes, or one made up with just its id. */
    fun getConfigService(id: String?): ConfigService =
        ConfigServiceRegistry.servicesById[id] ?: ConfigService().also { it.id = id }

    fun getServiceForName(name: String?): ConfigService = getConfigService(name)

    val mediaManager by lazy { AudioPlaybackController(appContext) }

    fun hasConfigService(id: String?) = ConfigServiceRegistry.servicesById.containsKey(id)

    /** The app's string resource named [key], or [key] itself when there is none. */
    fun getDynamicString(key: String): String {
        val id = appContext.resources.getIdentifier(key, "string", appContext.packageName)
        return if (id != 0) appContext.getString(id) else key
    }

    private val database = Database(appContext)

    /** Runs [transaction] on [table] in one database transaction; a read-only one when not [writable]. */
    fun runInTransaction(table: String, writable: Boolean, transaction: TableTransaction) {
        if (!writable) return transaction.run(database.readableDatabase, table)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            transaction.run(db, table)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun runInTable(table: String, transaction: TableTransaction) = transaction.run(database.writableDatabase, table)

    /** The app's database: the signed-in users' state, sections, accounts and magazines. */
    private class Database(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE userstate (uid TEXT PRIMARY KEY, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, sectionId TEXT, title TEXT, " +
                "service TEXT, image TEXT, tocItem BLOB, pos INTEGER, remoteId TEXT, private INTEGER, unreadRemoteId TEXT, metaData BLOB, items BLOB)")
            db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, " +
                "name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB)")
            db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor BLOB)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /** The JSON asset at [path] read as a [type], null when it is missing or unreadable. */
    fun <T> loadAsset(context: Context, path: String, type: Class<T>): T? =
        try {
            context.assets.open(path).use { JsonHelper.readStream(it, type) }
        } catch (e: java.io.IOException) {
            null
        }

    fun hasInternalBuild() = BuildConfig.DEBUG

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun runFunctionOnMainThread(function: () -> Unit) = runOnMainThread(Runnable(function))

    fun runOnIoThread(runnable: Runnable) = ioExecutor.execute(runnable)

    fun runFunctionOnIoThread(function: () -> Unit) = runOnIoThread(Runnable(function))

    /** What the last crash report tells of where the user was. */
    class CrashInfo {
        var lastSectionId: String? = null
        var lastItemId: String? = null
        var lastItemSourceUrl: String? = null
        var lastEnteredScreen: String? = null
        val breadcrumbs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }

    /** The drawable [resId] of the app's resources. */
    fun getDrawable(resId: Int): android.graphics.drawable.Drawable? = androidx.core.content.ContextCompat.getDrawable(appContext, resId)

    /** A phone held upright. */
    val isPortraitPhone: Boolean
        get() = isPhone && appContext.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT

    /** The topics the user picked in the first run so far. */
    val firstRunSections: MutableList<flipboard.model.FirstRunSection> = mutableListOf()

    /** Asks the server whether [username] is free. */
    fun checkUsername(username: String): io.reactivex.rxjava3.core.Observable<flipboard.model.flapresponse.CheckUsernameResponse> =
        flapClient.network.checkUsernameAvailability(username).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())

    /** The searches the config names as trending. */
    val trendingSearchList: List<String>
        get() = ConfigSettingAccessor.getConfigSetting().trendingSearches ?: emptyList()
    /** Runs [runnable] on the main thread after the work already queued there. */
    fun post(runnable: Runnable) = mainHandler.post(runnable)

    /** Runs [runnable] on the main thread [delayMillis] from now. */
    fun postDelayed(runnable: Runnable, delayMillis: Long) = mainHandler.postDelayed(runnable, delayMillis)

    /** The service whose content lives at [domain] (as services.json lists them), or null. */
    fun getConfigServiceFromDomain(domain: String?): ConfigService? = domain?.let { ConfigServiceRegistry.servicesByDomain[it] }

    /** The last app link handled, for the crash reports. */
    var currentUrl: String? = null

    /** The app's part of the user agent: its version and the Android release. */
    val userAgent: String
        get() = "$versionName, Android ${Build.VERSION.RELEASE}"

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager

        @JvmField
        val debugBuildEnabled = BuildConfig.DEBUG

        @JvmField
        val isTestBuild = BuildConfig.DEBUG

        @JvmField
        val isBarnesDevice = Build.MANUFACTURER.equals("BarnesAndNoble", true)

        /** A device with the usual app store and its purchases. */
        @JvmField
        val isStandardDevice = !isBarnesDevice
    }

    /** The social activity of the items [ids], from the cache or the server; [callback] gets it. */
    fun fetchCommentaryResults(ids: List<String>, callback: (flipboard.model.CommentaryResult) -> Unit) =
        activityCache.fetchActivity(ids, callback)

    /** Marks [item] of [section] read, or every item of the section when no item is named. */
    fun markItemRead(section: Section?, item: flipboard.model.FeedItem?) {
        (item?.let { listOf(it) } ?: section?.items.orEmpty()).forEach { it.isRead = true }
    }

    /** A signed-in user, not the anonymous one. */
    val isUserLoggedIn: Boolean
        get() = user.hasUid()

    /** The app was installed now: this is its first launch session. */
    val isFreshInstall: Boolean
        get() = launchCount <= 1

    /** Fetches the user's info and accounts, then their magazines (those they contribute to too), from the server again. */
    fun refreshAccounts() {
        flapClient.refresh().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).doOnComplete { user.fetchMagazines() }.subscribe(app.events.AdSubscriber())
    }

    /** Runs [function] on the main thread later, after what runs there now. */
    fun postFunction(function: () -> Unit) = mainHandler.post(function)
    /** Takes back [runnable] if it was posted to the main thread and has not run yet. */
    fun removeCallbacks(runnable: Runnable) = mainHandler.removeCallbacks(runnable)

    /** Tells listeners the new user each time the signed-in user changes, so they reload what depends on the user. */
    val eventBus = app.events.SubjectHolder<UserSession>()
    /** The API access token last issued for the user, for the app's API libraries; null before one is. */
    val accessToken: String?
        get() = appPreferences.getString("pref_api_access_token", null)

    /** The token that renews [accessToken]. */
    val refreshToken: String?
        get() = appPreferences.getString("pref_api_refresh_token", null)

    /**
     * Asks the server for an API access token for [user] and keeps it with its refresh token; then
     * the user's sync is broadcast to the API libraries and [callback] hears of the outcome.
     */
    fun requestApiToken(user: UserSession, callback: AccountStore.DataCallback<Map<String, Any>>?) {
        flapClient.network.getApiToken()
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({ response ->
                val access = response.access_token
                val refresh = response.refresh_token
                if (response.success && access != null && refresh != null) {
                    appPreferences.edit().putString("pref_api_access_token", access).putString("pref_api_refresh_token", refresh).apply()
                    flipboard.util.FlipUtil.broadcastUserSync(user, tuuid, "flipboard", false)
                    callback?.onSuccess(mapOf("access_token" to access, "refresh_token" to refresh))
                } else {
                    callback?.onFailure(response.errormessage ?: "no API token issued")
                }
            }, { callback?.onFailure(it.message) })
    }

    /** Whether the user skipped the first run's steps instead of finishing them. */
    fun isFirstLaunchSkipped() = appPreferences.getBoolean("first_launch_skipped", false)
}
