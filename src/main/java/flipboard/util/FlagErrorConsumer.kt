/*
 * Rx error handler for a flag request that logs a warning naming the social id when the main
 * logger is enabled.
 */
package flipboard.util

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

internal class FlagErrorConsumer constructor(private val socialId: String?) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        val logger = FlipLog.main
        if (logger.isEnabled) {
            // The logger is FlipLog.main here, so the plain FlipLog.tag is used.
            Log.w(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                    "failed to flag " + socialId)
        }
    }
}
