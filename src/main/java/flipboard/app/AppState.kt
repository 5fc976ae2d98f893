package flipboard.app

import android.content.SharedPreferences
import app.events.SubjectHolder
import flipboard.service.AppPreferences

/**
 * The user's GDPR state, as the consent tool stores it under the IAB TCF keys of the settings
 * preferences.
 */
object AppState {
    /** The developer setting "pref_key_override_enable_gdpr_consent" stores one of these by ordinal. */
    enum class GdprOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLED("Force enabled"),
        FORCE_DISABLED("Force disabled")
    }

    /** Whether GDPR applies to this user, unless the developer setting says otherwise. */
    @JvmStatic
    fun isRestricted(): Boolean {
        val prefs = AppPreferences.settingsPreferences
        return when (GdprOverride.values().getOrNull(prefs.getString("pref_key_override_enable_gdpr_consent", null)?.toIntOrNull() ?: -1)) {
            GdprOverride.FORCE_ENABLED -> true
            GdprOverride.FORCE_DISABLED -> false
            else -> prefs.getInt("IABTCF_gdprApplies", 0) == 1
        }
    }

    /** Whether the user has not consented to storing and reading data on the device (TCF purpose 1). */
    @JvmStatic
    fun isRestrictionActive(): Boolean =
        AppPreferences.settingsPreferences.getString("IABTCF_PurposeConsents", null)?.startsWith("1") != true

    /** Keeps the listener reachable: the preferences hold their listeners only weakly. */
    private val tcfListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("IABTCF_")) {
            eventBus.emit(!isRestrictionActive())
        }
    }

    /**
     * Emits whenever the consent tool writes one of its IAB TCF keys: true when storing and reading data is now
     * consented to.
     */
    val eventBus: SubjectHolder<Boolean> by lazy {
        SubjectHolder<Boolean>().also { AppPreferences.settingsPreferences.registerOnSharedPreferenceChangeListener(tcfListener) }
    }

    /** Whether GDPR applies to this user and the consent tool has not stored their choice yet. */
    @JvmStatic
    fun needsConsent(): Boolean = isRestricted() && !AppPreferences.settingsPreferences.contains("IABTCF_PurposeConsents")
    private var consentAsked = false

    /**
     * When a main screen is shown and GDPR applies to a user who has not answered yet, asks once
     * per run for consent to storing and reading data on the device, and stores the answer under
     * the TCF key the consent tool uses.
     */
    @JvmStatic
    fun onActivityShown(activity: android.app.Activity) {
        val prefs = AppPreferences.settingsPreferences
        if (consentAsked || activity.isFinishing || !isRestricted() || prefs.contains("IABTCF_PurposeConsents")) return
        consentAsked = true
        com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.gdpr_consent_message)
            .setPositiveButton(R.string.gdpr_consent_accept) { _, _ -> prefs.edit().putString("IABTCF_PurposeConsents", "1").apply() }
            .setNegativeButton(R.string.gdpr_consent_decline) { _, _ -> prefs.edit().putString("IABTCF_PurposeConsents", "0").apply() }
            .show()
    }

    /** Whether the user can change the consent: only where GDPR applies. */
    @JvmStatic
    fun isAvailable(): Boolean = isRestricted()

    /**
     * Lets the user allow or refuse storing and reading data on the device (TCF purpose 1); the
     * choice is stored where the consent tool keeps it, so isRestrictionActive reads it.
     */
    @JvmStatic
    fun showSettings(activity: android.app.Activity) {
        val prefs = AppPreferences.settingsPreferences
        val refused = isRestrictionActive()
        com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
            .setTitle(flipboard.app.R.string.settings_do_not_sell)
            .setSingleChoiceItems(arrayOf(activity.getString(flipboard.app.R.string.privacy_consent_collect), activity.getString(flipboard.app.R.string.privacy_consent_pause)),
                if (refused) 1 else 0) { dialog, which ->
                val consents = prefs.getString("IABTCF_PurposeConsents", null).orEmpty()
                prefs.edit().putString("IABTCF_PurposeConsents", (if (which == 0) "1" else "0") + consents.drop(1)).apply()
                dialog.dismiss()
            }
            .show()
    }
}
