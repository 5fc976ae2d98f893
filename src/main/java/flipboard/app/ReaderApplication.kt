package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.ads.video.OmidManager
import app.experiments.RemoteFlags
import app.util.ActivityTracker
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerTracker
import flipboard.service.OutOfMemoryHandler
import flipboard.util.AdjustInitializer
import flipboard.util.CrashReporter
import io.reactivex.rxjava3.plugins.RxJavaPlugins

/**
 * The app: starts the core, the remote flags, the ad measurement, the install-referrer check, install attribution and the count of
 * started screens; an error no stream took is reported, an out-of-memory one first frees images.
 */
open class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
        // The screens take the theme the user chose in the settings.
        flipboard.util.ThemeManager.applyNightMode()
        // The remote flags' served values, active before the first screen reads them.
        RemoteFlags.fetchRemoteConfig()
        RxJavaPlugins.setErrorHandler { e ->
            val cause = e.cause ?: e
            if (cause is OutOfMemoryError) OutOfMemoryHandler(cause) else CrashReporter.reportException(cause, "undelivered")
        }
        OmidManager.activate(this, FlipboardManager.instance.versionName) { t, message -> CrashReporter.reportException(t, message) }
        InstallReferrerTracker.checkInstallReferrer(this)
        // The attribution SDK's app token is a placeholder, as the code's event tokens are: the SDK refuses it and stays off.
        AdjustInitializer.initialize(this, "YOUR_ADJUST_APP_TOKEN")
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { ActivityTracker.activityEntered(activity) }
            override fun onActivityStopped(activity: Activity) { ActivityTracker.activityExited(activity) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
