/*
 * Splits a board-customize response into one emission per topic group, in list order; an empty
 * group list completes with no emissions.
 */
package flipboard.gui.board

import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object GroupsExtractor : Function<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {
    override fun apply(value: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
        return Observable.fromIterable(value.groups)
    }
}
