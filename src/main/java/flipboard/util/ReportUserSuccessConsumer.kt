package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import h.a.a.e.e_2

/**
 * Throws on success false so that a rejected report goes to the error path instead of the done
 * path.
 */
internal object ReportUserSuccessConsumer : e_2<FlipboardBaseResponse> {

    override fun accept(response: FlipboardBaseResponse) {
        if (!response.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
