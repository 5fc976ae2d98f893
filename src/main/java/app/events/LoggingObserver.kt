/*
 * A MaybeObserver that ignores subscription, success and completion, and prints error stack traces
 * only in debug builds.
 */
package app.events

import flipboard.app.BuildConfig
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.disposables.Disposable

  class LoggingObserver<T : Any>: MaybeObserver<T> {
    override fun onError(e: Throwable) {
      if (BuildConfig.DEBUG) {
        e.printStackTrace()
      }
    }

    override fun onSuccess(t: T) {
    }

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
    }
  }
