package app.events

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer that ignores every event, errors included; subclasses override the ones they need.
 * It can be disposed to end its subscription.
 */
open class AdSubscriber<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
