package flipboard.app

import flipboard.service.AppPreferences

/**
 * The user's GDPR state, as the consent tool stores it under the IAB TCF keys of the default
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
