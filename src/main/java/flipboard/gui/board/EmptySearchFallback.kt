package flipboard.gui.board

import flipboard.model.flapresponse.SectionSearchResponse
import h.a.a.b.o_2
import h.a.a.b.r
import h.a.a.e.f_2

/**
 * On a search failure, switches to an empty stream, so a failed query emits no results and does
 * not end the text-change stream.
 */
internal object EmptySearchFallback : f_2<Throwable, r<out SectionSearchResponse>> {
    override fun apply(throwable: Throwable): r<out SectionSearchResponse> {
        return o_2.I()
    }
}
