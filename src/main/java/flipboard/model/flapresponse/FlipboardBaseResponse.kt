package flipboard.model.flapresponse

import app.store.JsonModel

/**
 * What every server answer carries: whether the call succeeded and, if not, why.
 */
open class FlipboardBaseResponse : JsonModel() {
    var success: Boolean = false
    var errormessage: String? = null
    var errorcode: Int = 0
}
