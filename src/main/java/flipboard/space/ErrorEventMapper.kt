package flipboard.space

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Function

/**
 * Unchecked cast; only valid after ErrorEventFilter has passed the value.
 */
object ErrorEventMapper : Function<Any, Section.SectionItemEvent.Error> {
    override fun apply(value: Any): Section.SectionItemEvent.Error {
        return value as Section.SectionItemEvent.Error
    }
}
