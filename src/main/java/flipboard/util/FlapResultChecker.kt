/*
 * Rx map step for a string flap result. It passes the result through unchanged when it reports
 * success and throws otherwise, so a false success becomes a stream error.
 */
package flipboard.util

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Function

internal object FlapResultChecker : Function<FlapObjectResult<String>, FlapObjectResult<String>> {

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
