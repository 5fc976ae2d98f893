/*
 * Passes only Section.Emission.Failure values, so an Rx chain keeps just the failures.
 */
package flipboard.space

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

object ErrorEventFilter : Predicate<Any> {
    override fun test(value: Any): Boolean {
        return value is Section.Emission.Failure
    }
}
