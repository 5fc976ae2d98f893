/*
 * RxJava Predicate that lets through only NetworkState values that are NetworkAvailable instances
 * and drops every other state.
 */
package flipboard.service

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import io.reactivex.rxjava3.functions.Predicate

internal class SourceTypeFilter : Predicate<NetworkState> {
    override fun test(it: NetworkState): Boolean {
        return it is NetworkAvailable
    }
}
