package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A server answer with a single result value.
 */
open class FlapObjectResult<T> : FlipboardBaseResponse() {
    @JvmField
    var result: T? = null
}
