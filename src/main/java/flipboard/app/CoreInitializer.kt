package flipboard.app

import android.content.Context
import app.experiments.ExperimentManager
import flipboard.service.FlipboardManager

/**
 * Starts the app's core (the central manager, the experiments it kept, the server's newer config
 * files) once per process; the app, its services, widget and link handler each call it before
 * they use the core.
 */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        flipboard.util.FlipLog.init(context)
        app.store.JsonHelper.registerTypes()
        FlipboardManager(context.applicationContext)
        flipboard.toolbox.usage.UsageEvent.usageManager = app.usage.FlipboardUsageManager(context.applicationContext, FlipboardManager.instance.ioClient.httpClient)
        ExperimentManager.loadExperiments(FlipboardManager.instance.appPreferences)
        listOf("config.json", "services.json").forEach { FlipboardManager.instance.getOrCreateWatchedFile(it).refresh() }
    }
}
