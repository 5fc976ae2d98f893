/*
 * Lets the user pick where the cache is stored and how large it may grow, and clear it, on a
 * screen backed by the "flipboard_settings" preferences. The two list preferences store plain
 * strings under "cache_location" and "cache_size". The companion reads those same keys back from
 * AppPreferences.settingsPreferences and maps them onto the CacheLocation and CacheSize enums,
 * falling back to external storage and 128MB. Clearing the cache asks for confirmation before
 * calling FlipUtil.clearSessionData.
 */
package flipboard.preference

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.util.FlipUtil
import app.AppResources

/**
 * Fragment for Cache Settings.
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Readers for the stored cache choices that work without a fragment instance. They depend on
     * the keys and stored strings matching those written by the list preferences below.
     */
    companion object CacheSettings {

        fun loadCacheLocation(): CacheLocation {
            val location = AppPreferences.settingsPreferences.getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
            // An unknown or missing stored string falls back to EXTERNAL_STORAGE rather than
            // failing.
            return CacheLocation.values().find { it.location == location } ?: CacheLocation.EXTERNAL_STORAGE
        }

        fun loadCacheSize(): CacheSize {
            val size = AppPreferences.settingsPreferences.getString("cache_size", CacheSize.MB_128.displayName)
            // The size is stored by display name, so "256MB" maps to MB_256, while a stored
            // "100MB" matches nothing and falls back to MB_128.
            return CacheSize.values().find { it.displayName == size } ?: CacheSize.MB_128
        }

        fun describeCache(): String {
            val appContext = FlipboardManager.instance.appContext
            // Combines the localized location name with the size label, for example the external
            // storage string followed by ", 128MB" when nothing is stored.
            return appContext.getString(loadCacheLocation().displayNameResId) + ", " + loadCacheSize().displayName
        }
    }

    /**
     * location is the string persisted by the preference; displayNameResId is shown to the user.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", AppResources.StringRes.cache_location_external),
        INTERNAL_STORAGE("internal", AppResources.StringRes.cache_location_internal)
    }

    /**
     * The displayName doubles as the persisted value, so renaming one would make earlier saved
     * choices fall back to MB_128.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32,"32MB"),
        MB_64(64,"64MB"),
        MB_128(128,"128MB"),
        MB_256(256,"256MB"),
        MB_512(512,"512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before the preferences below are added so that they persist into this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        ListPreference(context).apply {
            key = "cache_location"
            setTitle(AppResources.StringRes.cache_location)
            dialogTitle = title
            entries = CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray()
            // entries and entryValues come from the same enum order, so each label lines up with
            // its stored location string.
            entryValues = (CacheLocation.values().map { it.location }).toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            isIconSpaceReserved = false

            screen.addPreference(this)
        }

        ListPreference(context).apply {
            key = "cache_size"
            setTitle(AppResources.StringRes.cache_size)
            dialogTitle = title
            entries = CacheSize.values().map{ it.displayName }.toTypedArray()
            // The stored value is the display name itself, which is what loadCacheSize matches
            // against.
            entryValues = CacheSize.values().map{ it.displayName }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheSize.MB_128.displayName)
            isIconSpaceReserved = false

            screen.addPreference(this)
        }

        Preference(context).apply {
            setTitle(AppResources.StringRes.clear_cache)
            isIconSpaceReserved = false
            onPreferenceClickListener = ClearCacheClickListener(this)
            screen.addPreference(this)
        }

        preferenceScreen = screen
    }

    /**
     * Shows a confirmation dialog; only the positive button clears anything.
     */
    private class ClearCacheClickListener(private val preference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val builder = MaterialAlertDialogBuilder(this.preference.context)
                    .setTitle(AppResources.StringRes.clear_cache)
                    .setMessage(AppResources.StringRes.clear_cache_message)
                    .setPositiveButton(AppResources.StringRes.confirm, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Runs on confirm, then a short toast reports that the cache was
                            // cleared using the captured preference's context.
                            FlipUtil.clearSessionData()
                            Toast.makeText(this@ClearCacheClickListener.preference.context, AppResources.StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
                        }
                    })
                    .setNegativeButton(AppResources.StringRes.cancel, null)
            // A null negative listener just lets the dialog dismiss. Returning true marks the
            // click as handled.
            builder.show()
            return true
        }
    }
}
