package flipboard.gui.board

import app.events.ValueHolder
import flipboard.model.TocSection

/**
 * Turns any board-fetch error into an empty result, so callers fall back instead of failing.
 */
internal val FallbackTocSectionMapper: h.a.a.e.f<Throwable, ValueHolder<TocSection?>> = h.a.a.e.f {
    ValueHolder<TocSection?>(null)
}
