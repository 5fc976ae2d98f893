/*
 * Delegate factories that bind Boolean and Long properties to SharedPreferences entries through
 * SharedPreferenceProperty, passing the matching getter and editor putter.
 */
package app.util

import android.content.SharedPreferences

fun SharedPreferences.boolean(
        key: String? = null,
        defaultValue: Boolean = false
): PropertyDelegate<Boolean> = SharedPreferenceProperty(this, key, defaultValue,
        SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

fun SharedPreferences.long(
        key: String? = null,
        defaultValue: Long = -1
): PropertyDelegate<Long> = SharedPreferenceProperty(this, key, defaultValue,
        SharedPreferences::getLong, SharedPreferences.Editor::putLong)
