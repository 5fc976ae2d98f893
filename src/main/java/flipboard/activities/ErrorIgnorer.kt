/*
 * Consumer that does nothing with the Throwable it gets, used as an Rx error callback.
 */
package flipboard.activities

import io.reactivex.rxjava3.functions.Consumer

internal object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) {// no-op
    }
}
