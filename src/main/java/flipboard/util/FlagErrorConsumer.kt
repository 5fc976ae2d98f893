package flipboard.util

import android.util.Log
import h.a.a.e.e_2

/**
 * Logs a failed flag request; the error itself is dropped and only the social id is logged.
 */
internal class FlagErrorConsumer constructor(private val socialId: String) : e_2<Throwable> {

    override fun accept(e: Throwable) {
        val logger = FlipLog.main
        if (logger.isEnabled) {
            Log.w(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                    "failed to flag " + socialId)
        }
    }
}
