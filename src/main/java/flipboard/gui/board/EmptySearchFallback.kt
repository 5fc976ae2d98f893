/*
 * Turns any search failure into an empty stream, so a failed topic search shows no results and the
 * surrounding search stream keeps running.
 */
package flipboard.gui.board

import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object EmptySearchFallback : Function<Throwable, ObservableSource<out SectionSearchResponse>> {
    override fun apply(throwable: Throwable): ObservableSource<out SectionSearchResponse> {
        return Observable.empty()
    }
}
