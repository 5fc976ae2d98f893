package flipboard.gui.board

import core.util.rx.Optional
import flipboard.model.TocSection

/**
 * Turns any board-fetch error into an empty result, so callers fall back instead of failing.
 */
internal val FallbackTocSectionMapper: h.a.a.e.f<Throwable, Optional<TocSection>> = h.a.a.e.f {
    Optional<TocSection>(null)
}
