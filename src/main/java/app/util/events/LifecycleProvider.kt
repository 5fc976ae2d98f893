package app.util.events

import io.reactivex.rxjava3.core.Observable

/**
 * Tells observers each lifecycle stage it passes through.
 */
interface LifecycleProvider<E : Any> {
    fun lifecycle(): Observable<E>
}
