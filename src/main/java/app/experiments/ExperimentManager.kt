/*
 * Builds the comma-separated list of "experimentId_groupId" entries the app reports, gathered from
 * several sources: a client list kept in preferences, a theme entry, lists parsed from server and
 * flea maps, accepted client-test entries, and Remote Config values under a key prefix.
 * saveServerExperiments stores the server map as JSON and then parses it. loadExperiments restores
 * the server and flea maps from preferences, so it has to run before getExperimentIds can include
 * them. Each parse replaces the in-memory strings under the object's lock, and parsing the server
 * map also resets clientExperiments and may set ScrollToTopFlags.
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import app.store.TypeToken
import app.store.fromJson
import app.store.toJson
import app.util.getBoolean
import app.util.getMap
import app.util.getString
import app.util.getTypedValue
import app.util.isInDarkTheme
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter
import java.util.Locale

object ExperimentManager {
    /**
     * Comma-joined "key_group" entries from the last parsed server map, or null when no entry
     * qualified.
     */
    private var serverExperiments: String? = null
    /**
     * Same format, built from the flea map. getFleaExperiments returns it only while the user has
     * flea enabled.
     */
    private var fleaExperiments: String? = null

    /**
     * Client-test entries accepted during server parsing. It is replaced with an empty builder at
     * the start of every parseServerExperiments call.
     */
    private var clientExperiments = StringBuilder()

    @JvmStatic
    fun addClientExperiment(experimentId: String, groupId: String) {
        // Blank ids throw IllegalArgumentException, so nothing is stored for them.
        require(experimentId.isNotBlank() && groupId.isNotBlank()) {
            "Experiment Id:$experimentId or group id:$groupId is null or empty"
        }
        // For example, ("7", "1") gives "7_1".
        var experimentIdGroup = "${experimentId}_$groupId"
        val experimentListFromClient = AppPreferences.settingsPreferences.getString("experiments_from_client")
        // When the stored list is blank, the new entry alone is written. Otherwise it is appended,
        // so stored "3_2" plus "7_1" becomes "3_2,7_1".
        if (!experimentListFromClient.isNullOrBlank()) {
            // The check compares whole comma-separated entries, so an id contained in a longer stored
            // entry is not treated as present; for example "7_1" does not match "17_12".
            experimentIdGroup = if (!experimentListFromClient.split(",").contains(experimentIdGroup)) {
                "$experimentListFromClient,$experimentIdGroup"
            } else {
                experimentListFromClient
            }
        }
        val prefs = FlipboardManager.instance.appPreferences
        prefs.edit {
            putString("experiments_from_client", experimentIdGroup)
        }
    }

    @JvmStatic
    fun getExperimentIds(): String {
        val experimentListFromClient = FlipboardManager.instance.appPreferences.getString("experiments_from_client", null)

        // Always present: "494_2" in dark theme and "494_1" otherwise. Because of it the joined
        // result is never empty.
        val theme = if (FlipboardManager.instance.appContext.isInDarkTheme) "2" else "1"
        val flmm = "494_$theme"

        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // Each Remote Config key starting with "flab_experiment_" adds its value as is, with no
        // key_group formatting.
        val flea = remoteConfig.getKeysByPrefix("flab_experiment_").map {
            remoteConfig.getString(it)
        }

        // Null and blank parts drop out and duplicates are kept. For example, stored "7_1" with no
        // server, flea or client-test entries in light theme gives "7_1,494_1".
        return (listOf(experimentListFromClient, flmm, serverExperiments, getFleaExperiments(), clientExperiments.toString()) + flea)
            .filterNot { it.isNullOrBlank() }
            .joinToString(",")
    }

    @JvmStatic
    fun getExperimentIdList(): List<String> {
        // The theme entry is always non-blank, so the list holds at least one element.
        return getExperimentIds().split(",")
    }

    private fun getFleaExperiments(): String? {
        // Returns null while flea is disabled, and getExperimentIds then filters it out.
        return fleaExperiments?.takeIf {
            FlipboardManager.instance.user.isFleaEnabled()
        }
    }

    /**
     * Supply the configuration to any given flag set
     */
    @Suppress("SpellCheckingInspection")
    private fun applyScrollToTopGroup(experimentString: String) : Boolean {
        //  Flag is true only for non-boxer apps
        //  Also the experiment is valid only for the English language. So the flag is false for other languages.
        if (FlipboardManager.instance.isBoxerApp ||
            FlipboardManager.instance.isTabletDevice ||
            Locale.getDefault().language != Locale.US.language
        ) {
            // Only flag A is reset here. B and C keep the values they had before.
            ScrollToTopFlags.setScrollToTopFlagA(false)
            return false
        }

        when (experimentString) {
            "1", "2" -> {
                // Groups "1" and "2" clear flag A but still return true, so their entry is
                // recorded as a client experiment.
                ScrollToTopFlags.setScrollToTopFlagA(false)
            }
            "3" -> {
                // Group table: "3" enables A and B, "4" enables A only, "5" enables A, B and C,
                // and "6" enables A and C.
                ScrollToTopFlags.setScrollToTopFlagA(true)
                ScrollToTopFlags.setScrollToTopFlagB(true)
                ScrollToTopFlags.setScrollToTopFlagC(false)
            }
            "4" -> {
                ScrollToTopFlags.setScrollToTopFlagA(true)
                ScrollToTopFlags.setScrollToTopFlagB(false)
                ScrollToTopFlags.setScrollToTopFlagC(false)
            }
            "5" -> {
                ScrollToTopFlags.setScrollToTopFlagA(true)
                ScrollToTopFlags.setScrollToTopFlagB(true)
                ScrollToTopFlags.setScrollToTopFlagC(true)
            }
            "6" -> {
                ScrollToTopFlags.setScrollToTopFlagA(true)
                ScrollToTopFlags.setScrollToTopFlagB(false)
                ScrollToTopFlags.setScrollToTopFlagC(true)
            }
            else -> {
                // An unknown group clears A and returns false, so the caller does not record the
                // entry.
                ScrollToTopFlags.setScrollToTopFlagA(false)
                return false
            }
        }
        return true
    }

    @Synchronized
    private fun parseFleaExperiments(experimentsFromFlea: Map<String, Any?>) {
        val newFleaExperiments = StringBuilder()
        for (key in experimentsFromFlea.keys) {
            val experiment = experimentsFromFlea.getMap(key)
            // Client-test entries are skipped here. Only the server parse looks at them.
            if (experiment.getBoolean("client_test", false)) {
                continue
            }
            val group = experiment.getTypedValue<String?>("group", null)
            if (group.isNullOrBlank()) {
                continue
            }
            if (newFleaExperiments.isNotEmpty()) {
                newFleaExperiments.append(",")
            }
            // For example, {"12": {group: "2"}, "15": {client_test: true, group: "1"}} gives
            // "12_2".
            newFleaExperiments.append(key).append("_").append(group)
        }
        // Null rather than an empty string, so getExperimentIds drops the part.
        this.fleaExperiments = if (newFleaExperiments.isEmpty()) null else newFleaExperiments.toString()
    }

    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any?>) {
        val newServerExperiments = StringBuilder()
        // Resetting first keeps a re-parse from carrying over stale client-test entries.
        clientExperiments = StringBuilder()
        for (key in experiments.keys) {
            val experiment = experiments.getMap(key)
            val isClientTest = experiment.getBoolean("client_test", false)
            val group = experiment.getTypedValue<String?>("group", null)
            if (group.isNullOrBlank()) {
                continue
            }
            if (isClientTest) {
                // Only key "673" client tests can be recorded, and only when applyScrollToTopGroup
                // accepts the group. That call also sets the flags as a side effect. Every other
                // client test is left out of both lists.
                if (key == "673" && applyScrollToTopGroup(group)) {
                    if (clientExperiments.isNotEmpty()) clientExperiments.append(',')
                    clientExperiments.append(key).append('_').append(group)
                }
                continue
            }
            if (newServerExperiments.isNotEmpty()) {
                newServerExperiments.append(",")
            }
            newServerExperiments.append(key).append("_").append(group)
        }
        serverExperiments = if (newServerExperiments.isEmpty()) null else newServerExperiments.toString()
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any?>?) {
        // A null map leaves both the stored JSON and the in-memory lists unchanged.
        if (experiments != null) {
            FlipboardManager.instance.appPreferences.edit {
                putString(
                    "experiments_from_server", experiments.toJson()
                )
            }
            // The map is stored before it is parsed, so loadExperiments can rebuild the same state
            // later.
            parseServerExperiments(experiments)
        }
    }

    fun loadExperiments(sharedPrefs: SharedPreferences) {
        // A missing key is skipped. JSON that parses to null is reported and leaves the current
        // state as it is.
        sharedPrefs.getString("experiments_from_server", null)?.let {
            val experiments = it.fromJson<Map<String, Any?>>(object : TypeToken<Map<String, Any?>>() {})
            if (experiments != null) {
                parseServerExperiments(experiments)
            } else CrashReporter.reportException(RuntimeException("Experiments was null, but json was not"), it)
        }
        // Flea maps are only read back here; nothing in this object writes this key.
        sharedPrefs.getString("experiments_from_flea", null)?.let {
            val experiments = it.fromJson<Map<String, Any?>>(object : TypeToken<Map<String, Any?>>() {})
            if (experiments != null) {
                parseFleaExperiments(experiments)
            } else CrashReporter.reportException(
                RuntimeException("Experiments from flea was null, but json was not"),
                it
            )
        }
    }
}
