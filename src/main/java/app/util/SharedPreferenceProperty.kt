/*
 * Backs a delegated property with one SharedPreferences entry. It reads and writes through the
 * supplied get and set lambdas, so one class serves every stored type.
 */
package app.util

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class SharedPreferenceProperty<T>(
        private val sharedPreferences: SharedPreferences,
        private val key: String?,
        private val defaultValue: T,
        private val get: SharedPreferences.(String, T) -> T,
        private val set: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor) : PropertyDelegate<T> {
    /**
     * A null key falls back to the property's name.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = sharedPreferences.get(key ?: property.name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        sharedPreferences.edit().set(key ?: property.name, value).apply()
    }
}
