package flipboard.model

import app.store.JsonModel
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The full URL behind a short link.
 */
class LengthenURLResponse : FlipboardBaseResponse() {
    @JvmField
    var result: Result? = null

    class Result : JsonModel() {
        @JvmField
        var url: String? = null
    }
}
