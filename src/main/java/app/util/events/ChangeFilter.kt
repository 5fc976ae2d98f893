package app.util.events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Turns each list a stream emits into its elements, for use with flatMap; a list equal to the
 * one before it has not changed and adds nothing.
 */
class ChangeFilter<T : Any> : Function<List<T>, ObservableSource<T>> {
    private var last: List<T>? = null

    override fun apply(list: List<T>): ObservableSource<T> {
        if (list == last) return Observable.empty()
        last = list
        return Observable.fromIterable(list)
    }
}
