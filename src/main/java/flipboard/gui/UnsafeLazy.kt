package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * This class specifies the synchronization is not used to coordinate
 * initialization of this instance. The initialization is calling from
 * getter and may not be safe for multi-threaded use
 */
internal class UnsafeLazy<T, V>(private val initializer: (T, KProperty<*>) -> V) :
    ReadOnlyProperty<T, V> {

    /**
     * A private sentinel is used instead of null, so an initializer that returns null is stored
     * and not called again.
     */
    private var value: Any? = Uninitialized.UNINITIALIZED
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // This check is not synchronized, so concurrent first reads may each run the initializer.
        if (value == Uninitialized.UNINITIALIZED) {
            value = initializer(thisRef, property)
        }

        @Suppress("UNCHECKED_CAST")
        return  value as V
    }

    private class Uninitialized  {
        companion object {
            val UNINITIALIZED = Uninitialized()
        }
    }
}
