package flipboard.service

/**
 * Callbacks of the server's requests.
 */
object Flap {
    /** Told the [T] that a request gave, or the server's message when it failed. */
    interface TypedResultObserver<T> {
        fun notifySuccess(result: T)
        fun notifyFailure(msg: String)
    }
}
