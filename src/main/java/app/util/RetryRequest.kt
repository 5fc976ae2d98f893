package app.util

import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Resubscribes to a network request that failed with an I/O error, up to [times] more times, each
 * after a delay that doubles from [initialDelayMillis]; other errors and the last failure pass on.
 */
fun <T : Any> Observable<T>.retryRequest(times: Int = 2, initialDelayMillis: Long = 500L): Observable<T> =
    retryWhen { errors ->
        errors.zipWith(Observable.range(1, times + 1)) { error, attempt -> error to attempt }
            .flatMap { (error, attempt) ->
                if (error is IOException && attempt <= times) {
                    Observable.timer(initialDelayMillis shl (attempt - 1), TimeUnit.MILLISECONDS)
                } else {
                    Observable.error<Long>(error)
                }
            }
    }
