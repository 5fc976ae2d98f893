/*
 * Timer whose two schedule overloads catch the IllegalStateException that Timer throws once it is
 * cancelled or when a task is already scheduled, and log it instead. A swallowed failure leaves
 * the task unscheduled, and the caller is not told.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import java.util.Timer
import java.util.TimerTask

class SafeTimer(name: String, daemon: Boolean) : Timer(name, daemon) {
    /**
     * Shared by both overloads and never reset. Failures 1 to 9 are logged and swallowed, while
     * the tenth reaches maxFailures and is rethrown, as is every later one.
     */
    private var failureCount = 0
    private val maxFailures = 10

    // Swallows scheduling failures until maxFailures is reached, then rethrows.
    private fun logIgnoredException(t: IllegalStateException) {
        failureCount ++
        if (failureCount >= maxFailures) {
            throw t
        }
        val logger = FlipLog.main
        if (logger.isEnabled) {
            val tag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
            if (t == null) {
                Log.w(tag, "ignoring timer exception " + failureCount)
            } else {
                Log.w(tag, "ignoring timer exception " + failureCount, t)
            }
        }
    }

    public override fun cancel() {
        super.cancel()
    }

    public override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (t: IllegalStateException) {
            logIgnoredException(t)
        }
    }

    public override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (t: IllegalStateException) {
            logIgnoredException(t)
        }
    }
}
