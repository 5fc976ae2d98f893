package app.toolbox

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.text.startsWith as textStartsWith

/**
 * Makes the network request, and the handling of what it emits, run on the IO scheduler.
 */
fun <T : Any> Observable<T>.applyNetworkSchedulers(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * A null string starts with nothing.
 */
fun String?.startsWith(prefix: String): Boolean = this != null && textStartsWith(prefix)
