package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.app.BuildConfig
import flipboard.io.NetworkManager
import flipboard.util.FlipLog
import java.io.File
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
    val resources2: Resources
        get() = appContext.resources
    val isTabletDevice = appContext.resources.configuration.smallestScreenWidthDp >= 600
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

    /** This install's id, made once and kept out of backups. */
    val udid: String? by lazy {
        val preferences = AppPreferences.noBackupPreferences
        preferences.getString("udid", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("udid", it).apply() }
    }

    internal val ioClient = NetworkManager(appPreferences, DebugLogger(FlipLog.getLogger("network")), NetworkingPausedCheck(),
        emptyList(), emptyList(), appContext)
    val flapClient by lazy { DefaultModelFactory()() }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private val watchedFiles = mutableMapOf<String, WatchedFile>()

    @Synchronized
    fun getOrCreateWatchedFile(name: String) = watchedFiles.getOrPut(name) { WatchedFile(File(sharedDirectory, name)) }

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

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager

        @JvmField
        val debugBuildEnabled = BuildConfig.DEBUG
    }
}
