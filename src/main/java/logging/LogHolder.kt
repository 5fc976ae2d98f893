/*
 * Keeps one shared, nullable log sink behind a single LogHolder instance.
 */
package logging

class LogHolder private constructor() {
    interface LogSink {
        fun logMessage(message: String)
        fun logError(throwable: Throwable, message: String)
    }

    /**
     * Reads the companion's volatile field on each access, so callers see the current sink or
     * null.
     */
    val sink get() = Companion.sink


    companion object {
        @Volatile
        private var sink: LogSink? = null
        val instance = LogHolder()
    }
}
