package flipboard.util

import flipboard.model.FlapObjectResult
import h.a.a.e.f_2

/**
 * Map step that turns a result with success false into an error, so it fails the stream.
 */
internal object FlapResultChecker : f_2<FlapObjectResult<String>, FlapObjectResult<String>> {

    fun checkSuccess(result: FlapObjectResult<String>): FlapObjectResult<String> {
        if (!result.success) {
            throw RuntimeException("Flap returned false")
        }
        return result
    }

    override fun apply(result: FlapObjectResult<String>): FlapObjectResult<String> {
        return checkSuccess(result)
    }
}
