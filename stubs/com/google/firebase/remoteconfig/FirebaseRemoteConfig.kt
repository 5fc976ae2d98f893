// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here
// serves. There is no remote source, so no key ever gets a value: every key reads as unset (as a
// fresh install reads before its first fetch) and callers fall back to their defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val activeValues = emptyMap<String, String>()

    fun getString(key: String): String = activeValues[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    fun getKeysByPrefix(prefix: String): Set<String> = activeValues.keys.filterTo(HashSet()) { it.startsWith(prefix) }

    /** Completes at once: there is nothing to fetch from. */
    fun fetch(): Task<Void?> = Tasks.forResult(null)

    /** Completes at once with false: no fetched values differ from the active ones. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
