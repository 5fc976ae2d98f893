/*
 * Adapts a FlipLog to a string callback. Each call writes the text at debug level, but only when
 * that logger is enabled.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog

internal class DebugLogger(private val logger: FlipLog) : (String) -> Unit {
    fun logDebug(it: String) {
        if (logger.isEnabled) {
            val tag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
            Log.d(tag, it)
        }
    }

    override fun invoke(p1: String) {
        logDebug(p1)
    }
}
