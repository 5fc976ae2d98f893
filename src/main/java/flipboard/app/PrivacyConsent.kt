package flipboard.app

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import app.events.SubjectHolder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.AppPreferences
import java.util.Locale

/**
 * The user's US (CCPA) privacy choice: whether the sale of their data is paused. Ad requests carry
 * it as the IAB US privacy string ("1", notice given, opted out, covered by the LSPA).
 */
object PrivacyConsent {
    private const val KEY_OPTED_OUT = "pref_key_ccpa_opted_out"

    /** The developer setting "pref_key_override_enable_ccpa_consent" stores one of these by ordinal. */
    enum class ConsentOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLED("Force enabled"),
        FORCE_DISABLED("Force disabled")
    }

    /** Whether the US privacy choice applies to this user: in the US, unless the developer setting says otherwise. */
    @JvmStatic
    fun isAvailable(): Boolean {
        val stored = AppPreferences.settingsPreferences.getString("pref_key_override_enable_ccpa_consent", null)?.toIntOrNull()
        return when (ConsentOverride.values().getOrNull(stored ?: -1)) {
            ConsentOverride.FORCE_ENABLED -> true
            ConsentOverride.FORCE_DISABLED -> false
            else -> Locale.getDefault().country == "US"
        }
    }

    /** The IAB US privacy string, or null when the choice doesn't apply. */
    @JvmStatic
    fun getUSPrivacyString(): String? {
        if (!isAvailable()) return null
        val optedOut = AppPreferences.settingsPreferences.getBoolean(KEY_OPTED_OUT, false)
        return "1Y" + (if (optedOut) "Y" else "N") + "N"
    }

    /** Lets the user pause (or resume) the sale of their data. */
    @JvmStatic
    fun showSettings(activity: Activity) {
        val optedOut = AppPreferences.settingsPreferences.getBoolean(KEY_OPTED_OUT, false)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.settings_pause_data_collection)
            .setSingleChoiceItems(arrayOf(activity.getString(R.string.privacy_consent_collect), activity.getString(R.string.privacy_consent_pause)),
                if (optedOut) 1 else 0) { dialog, which ->
                AppPreferences.settingsPreferences.edit { putBoolean(KEY_OPTED_OUT, which == 1) }
                eventBus.emit(which == 1)
                dialog.dismiss()
            }
            .show()
    }

    /** Forgets the user's choice. */
    @JvmStatic
    fun clearConsentData(context: Context) {
        AppPreferences.settingsPreferences.edit { remove(KEY_OPTED_OUT) }
    }

    /** Emits the user's choice (true when they paused the sale of their data) each time they make one. */
    @JvmField
    val eventBus = SubjectHolder<Boolean>()

    /**
     * Whether consent-bound work must wait for [eventBus]: never, since the choice is read from the settings file at once
     * and stands at its default (not opted out, as [getUSPrivacyString] reads it) until the user changes it.
     */
    @JvmStatic
    fun needsConsent(): Boolean = false
}
