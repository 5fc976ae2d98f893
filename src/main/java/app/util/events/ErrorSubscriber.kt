package app.util.events

import android.util.Log
import io.reactivex.rxjava3.observers.DisposableSingleObserver

/**
 * Ends a single whose result is handled upstream (e.g. in doOnSuccess); an error is logged
 * instead of reaching RxJava's global error handler.
 */
open class ErrorSubscriber<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("ErrorSubscriber", "request failed", e)
    }
}
