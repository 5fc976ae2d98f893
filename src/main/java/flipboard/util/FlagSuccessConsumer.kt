/*
 * Rx success handler for a flag request. If the response reports success, it logs an info line
 * through SocialActions.logger; otherwise it logs a warning through the main logger. Each line is
 * written only when its logger is enabled.
 */
package flipboard.util

import android.util.Log
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.functions.Consumer

internal class FlagSuccessConsumer constructor(
        private val socialId: String?) : Consumer<FlipboardBaseResponse> {

    override fun accept(response: FlipboardBaseResponse) {
        if (response.success) {
            val logger = SocialActions.logger
            if (logger.isEnabled) {
                // The tag gets the logger's name appended unless that logger is FlipLog.main.
                Log.i(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "successfully flagged item " + socialId)
            }
        } else {
            val logger = FlipLog.main
            if (logger.isEnabled) {
                Log.w(if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "failed to flag " + socialId)
            }
        }
    }
}
