/*
 * Casts a value to Section.Emission.Failure; it must follow ErrorEventFilter, because any other
 * value makes the cast throw ClassCastException.
 */
package flipboard.space

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Function

object ErrorEventMapper : Function<Any, Section.Emission.Failure> {
    override fun apply(value: Any): Section.Emission.Failure {
        return value as Section.Emission.Failure
    }
}
