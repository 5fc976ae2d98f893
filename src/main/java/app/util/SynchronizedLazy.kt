package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A thread-safe delegate property that initializes a [ReadWriteProperty] value upon its first access. Can be initialized
 * again if necessary.
 */
class SynchronizedLazy<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    private lateinit var value: T
    /**
     * This flag is separate from value because setValue also sets it, so an explicit assignment
     * means the initializer is skipped.
     */
    private var initialized: Boolean = false

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // This runs under the lock, so concurrent first reads call the initializer only once.
        // Synchronized locks are reentrant, so calling setValue here does not deadlock.
        if (!initialized) setValue(thisRef, property, initializer())

        return value
    }

    @Synchronized
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
