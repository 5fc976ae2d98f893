package flipboard.model.flapresponse

import app.store.JsonModel

/**
 * What every server answer carries: whether the call succeeded and, if not, why.
 */
open class FlipboardBaseResponse : JsonModel() {
    @JvmField
    var success: Boolean = false
    @JvmField
    var errormessage: String? = null
    @JvmField
    var errorcode: Int = 0
}
