package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import flipboard.app.BuildConfig
import java.util.concurrent.Executors

/**
 * The app's central singleton: its context and preferences, the device class and the main and
 * io threads. Created once when the app starts.
 */
class FlipboardManager(val appContext: Context) {
    val appPreferences: SharedPreferences
        get() = AppPreferences.settingsPreferences
    val resources2: Resources
        get() = appContext.resources
    val isTabletDevice = appContext.resources.configuration.smallestScreenWidthDp >= 600
    val isPhone
        get() = !isTabletDevice

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioExecutor = Executors.newSingleThreadExecutor()

    init {
        instance = this
    }

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun runFunctionOnMainThread(function: () -> Unit) = runOnMainThread(Runnable(function))

    fun runOnIoThread(runnable: Runnable) = ioExecutor.execute(runnable)

    fun runFunctionOnIoThread(function: () -> Unit) = runOnIoThread(Runnable(function))

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager

        @JvmField
        val debugBuildEnabled = BuildConfig.DEBUG
    }
}
