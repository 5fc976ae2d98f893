/*
 * Rx success check for a user report that throws when the response is unsuccessful, which turns it
 * into a stream error.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.functions.Consumer

internal object ReportUserSuccessConsumer : Consumer<FlipboardBaseResponse> {

    override fun accept(response: FlipboardBaseResponse) {
        if (!response.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
