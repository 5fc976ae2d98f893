package app.events

/**
 * A thin wrapper around a single value.
 */
class ValueHolder<T>(val value: T) {
}
