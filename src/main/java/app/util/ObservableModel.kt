package app.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A model that reports its changes to the observers added to it. T is the model's own type.
 */
open class ObservableModel<T, M, O> {
    // Copied on write, so an observer may remove itself, or others, while being told of a change.
    private val observers = CopyOnWriteArrayList<Observer<T, M, O>>()

    fun addObserver(observer: Observer<T, M, O>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: Observer<T, M, O>) {
        observers.remove(observer)
    }

    fun observerCount(): Int = observers.size

    /**
     * Tells every observer, on the calling thread, that [msg] happened, with [obj] as its detail.
     */
    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(msg: M, obj: O) {
        for (observer in observers) {
            observer.update(this as T, msg, obj)
        }
    }

    /** Whether the model holds its data, so observers may read it; models that load say when they have. */
    open fun isReady(): Boolean = true
}
