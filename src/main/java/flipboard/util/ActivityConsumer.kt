package flipboard.util

/** Takes each item handed to it, e.g. each live activity of a class. */
fun interface ActivityConsumer<T> {
    fun accept(t: T)
}
