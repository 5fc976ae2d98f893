// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here
// serves and whose console can't be reached. Its values are served the way a console serves them,
// from the data file remote_config.properties beside this class (on the class path): fetch() reads
// them, activate() makes the fetched values the active ones. A key that the data lacks reads as
// unset ("", false, 0), as do all keys before the first activation.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    @Volatile private var activeValues = emptyMap<String, String>()
    @Volatile private var fetchedValues: Map<String, String>? = null

    fun getString(key: String): String = activeValues[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    fun getKeysByPrefix(prefix: String): Set<String> = activeValues.keys.filterTo(HashSet()) { it.startsWith(prefix) }

    /** Reads the served values; they become active on [activate]. Fails when the data can't be read. */
    fun fetch(): Task<Void?> = try {
        val data = Properties()
        (javaClass.getResourceAsStream(DATA) ?: throw IOException("$DATA is not on the class path")).use { data.load(it) }
        fetchedValues = data.stringPropertyNames().associateWith { data.getProperty(it) }
        Tasks.forResult(null)
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    /** Makes the last fetched values the active ones; true when that changed them. */
    fun activate(): Task<Boolean> {
        val fetched = fetchedValues ?: return Tasks.forResult(false)
        fetchedValues = null
        val changed = fetched != activeValues
        activeValues = fetched
        return Tasks.forResult(changed)
    }

    companion object {
        private const val DATA = "remote_config.properties"
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
