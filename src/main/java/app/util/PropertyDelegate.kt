package app.util

import kotlin.properties.ReadWriteProperty

/**
 * A [ReadWriteProperty] delegate usable on any receiver.
 */
interface PropertyDelegate<T> : ReadWriteProperty<Any?, T>
