/*
 * Provides named loggers that write to Android's Log in chunks of at most 2048 characters, and
 * each logger can be switched on or off at runtime. Loggers are kept in a companion map keyed by
 * name. The names that are enabled are persisted in the "logs" SharedPreferences, so initPrefs or
 * init must run before setEnabled or any lookup that builds the map. Instance calls go from the
 * level methods through log, which formats the message, adds the name prefix and passes the result
 * to writeMessage. The first use of the companion also installs a crash handler that reports the
 * crash and then passes it on.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import app.usage.FlipboardUsageManager
import app.util.StringFormatter
import app.util.subscribeOnIo
import kotlin.math.min

class FlipLog(val name: String, private var enabled: Boolean) {
    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Each reporter runs in its own try block. A failure in one still lets the next one run, and
     * the crash always reaches the previously installed handler.
     */
    private object CrashHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, ex: Throwable) {
            try {
                FlipboardUsageManager.reportCrash(thread, ex)
            } catch (ignored: Throwable) {
            }
            try {
                HappyUserTracker.recordCrash()
            } catch (ignored: Throwable) {
            }
            defaultHandler.uncaughtException(thread, ex)
        }
    }

    val isEnabled: Boolean
        get() = enabled

    /**
     * Synchronized on this logger, so concurrent calls on the same logger do not interleave their
     * chunks. Every logger except main prefixes the message as "name: message".
     */
    @Synchronized
    private fun log(level: LogLevel, format: String, vararg args: Any?) {
        if (enabled) {
            var message = StringFormatter.format(format, *args)
            if (name != "main") {
                message = StringFormatter.format("%s: %s", name, message)
            }
            writeMessage(level, message)
        }
    }

    /**
     * Only a real change is persisted. An enabled name is stored as true and a disabled name's key
     * is removed, because the lazy map rebuilds every stored key as an enabled logger. The on/off
     * notice goes straight to writeMessage, so it is written even when logging was just turned
     * off.
     */
    fun setEnabled(enable: Boolean) {
        if (enabled != enable) {
            enabled = enable
            // Persist enabled state
            logPrefs.edit {
                if (enable) {
                    putBoolean(name, true)
                } else {
                    remove(name)
                }
            }
            val message = StringFormatter.format("%s: logging %s", name, if (enabled) "on" else "off")
            writeMessage(LogLevel.DEBUG, message)
        }
    }

    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    fun debug(format: String, vararg args: Any?) {
        log(LogLevel.DEBUG, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        log(LogLevel.ERROR, format, *args)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    fun info(format: String, vararg args: Any?) {
        log(LogLevel.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        log(LogLevel.WARN, format, *args)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    // Short forms: a plain message, or one built only when this logger is enabled.
    fun v(message: String) = debug("%s", message)

    fun d(message: String) = debug("%s", message)

    fun i(message: String) = info("%s", message)

    fun w(message: String) = warn("%s", message)

    fun w(t: Throwable, message: String) = warn("%s: %-e", message, t)

    inline fun d(message: () -> Any?) {
        if (isEnabled) debug("%s", message())
    }

    inline fun d(t: Throwable, message: () -> Any?) {
        if (isEnabled) debug("%s: %-e", message(), t)
    }

    companion object {
        /**
         * Use sparingly. Use a [logger][getLogger] with a descriptive name.
         */
        @JvmField
        val main = FlipLog("main", true)
        private val internal = FlipLog("internal", false)
        private val LOG_TAG = "flip"
        lateinit var logPrefs: SharedPreferences
        /**
         * Built on first access from every key in logPrefs, each as an enabled logger. Reading
         * logPrefs.all needs initPrefs to have run first.
         */
        private val lazyLoggers = lazy {
            androidx.collection.ArrayMap<String, FlipLog>().apply {
                logPrefs.all.keys.forEach {
                    val logger = FlipLog(it, enabled = true)
                    put(logger.name, logger)
                }
            }
        }
        private val loggers: androidx.collection.ArrayMap<String, FlipLog> by lazyLoggers
        /**
         * Captured before the init block below replaces the default handler, because companion
         * initializers run in declaration order. CrashHandler forwards to this value, so capturing
         * it after installation would make the handler forward to itself.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        init {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        }

        /**
         * Formats the message and writes it in chunks of at most 2048 characters.
         */
        fun writeFormatted(level: LogLevel, format: String, vararg args: Any?) {
            val formatted = StringFormatter.format(format, *args)
            var i = 0
            val length = formatted.length
            while (i < length) {
                // Each pass takes up to 2048 characters. A 5000-character message goes out as
                // 2048, 2048 and 904, and an empty one writes nothing. Unlike writeMessage, this
                // logs under the flipapi tag.
                val j = i + min(length - i, 2048)
                val line = formatted.substring(i, j)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", line)
                    LogLevel.INFO -> Log.i("flipapi", line)
                    LogLevel.WARN -> Log.w("flipapi", line)
                    LogLevel.ERROR -> Log.e("flipapi", line)
                }
                i = j
            }
        }

        /**
         * Writes the message in chunks of at most 2048 characters.
         */
        fun writeMessage(level: LogLevel, message: String) {
            val length = message.length
            var i = 0
            while (i < length) {
                val j = i + min(length - i, 2048)
                val line = message.substring(i, j)
                when (level) {
                    LogLevel.DEBUG -> Log.d(tag, line)
                    LogLevel.INFO -> Log.i(tag, line)
                    LogLevel.WARN -> Log.w(tag, line)
                    LogLevel.ERROR -> Log.e(tag, line)
                }
                i = j
            }
        }

        /**
         * Init the log prefs instance. This must be called before using this object.
         */
        @Synchronized
        fun initPrefs(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * Subscribes to an empty observable that reads the number of loggers.
         *
         * @return handle of the subscription
         */
        fun startLogCountObserver(): io.reactivex.rxjava3.disposables.Disposable {
            // Completing the empty observable runs doOnComplete. Reading loggers.size there builds
            // the lazy logger map from logPrefs if it has not been built yet.
            val observable = io.reactivex.rxjava3.core.Observable.empty<Any>()
            return observable.subscribeOnIo()
                .doOnComplete {
                    loggers.size
                }
                .subscribe()
        }

        val internalLogger: FlipLog
            get() = internal

        @Synchronized
        fun getOrCreateLogger(name: String, enabled: Boolean = false): FlipLog {
            var logger = lazyLoggers.value.get(name)
            if (logger == null) {
                logger = FlipLog(name, enabled)
                lazyLoggers.value.put(name, logger)
            }
            return logger
        }

        val loggerNames: Collection<String>
            /**
             * Copies and sorts the keys while holding the lock, so callers get a snapshot that
             * later additions do not change.
             */
            @Synchronized get() = lazyLoggers.value.keys.toMutableList().sorted()

        val tag: String
            get() = LOG_TAG

        fun readLogcat(): String? {
            try {
                // Dumps the last 500 logcat lines for this process and exits, so readText reaches
                // the end. The process is destroyed after reading, and an IOException yields null.
                val proc = Runtime.getRuntime()
                    .exec("logcat -d -v threadtime -t 500 --pid=" + android.os.Process.myPid())
                val inputStream = proc.inputStream
                try {
                    return inputStream.reader().use { it.readText() }
                } finally {
                    proc.destroy()
                }
            } catch (ignored: java.io.IOException) {
            }

            return null
        }

        /**
         * Init the log prefs instance. This must be called before using this object.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            initPrefs(context)
        }

        /**
         * Used to mask sensitive data (api tokens, passwords, etc).
         *
         * @param numberOfChars number of trailing characters to keep; 0 removes entire contents
         * @return "****" + n last characters of input string, or "*" + input if it is not longer than n
         */
        @JvmStatic
        fun mask(numberOfChars: Int, input: String?): String {
            input ?: return "n/a"
            // With numberOfChars 4, "abcdefgh" gives "****efgh", "abc" gives "*abc" and null gives
            // "n/a". With 0, "abc" gives "****".
            val subString = if (input.length > numberOfChars) input.substring(input.length - numberOfChars, input.length) else input
            val prefix = if (input.length <= numberOfChars) "*" else "****"
            return prefix + subString
        }


        /**
         * Static write method.
         * For all other uses, the [main] logger method should be used.
         */
        @JvmStatic
        fun logStatic(level: LogLevel, format: String, vararg args: Any?) {
            // Ignores every logger's enabled flag and name prefix.
            writeFormatted(level, format, *args)
        }

        /**
         * Gets (or creates) a FlipLog instance which uses tag logging.
         */
        @JvmStatic
        fun getLogger(name: String): FlipLog {
            // A new name starts disabled. A name persisted as enabled is already in the lazy map
            // as an enabled logger.
            return getOrCreateLogger(name)
        }
    }
}
