/*
 * Stores an optional locale override as a "language_COUNTRY" string under the "locale_override"
 * key of the settings preferences, and applies it to a context. applyLocaleOverride records the
 * device locale on first launch. When an override is stored, it also changes the JVM default
 * locale and returns a context built from a copy of the configuration. The picker and custom-input
 * dialogs write or clear the key through setLocaleOverride. They call the supplied callback only
 * when the stored value actually changes.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.res.R
import app.util.toNullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.AppPreferences
import java.util.Locale

/**
 * Manages dynamic locale override.
 */
object LocaleOverride {

    /**
     * Fixed picker entries, shown in this order between the follow-system entry and the custom
     * entry.
     */
    private val supportedLocales = arrayOf(
        "en_US", "en_CA", "en_UK", "en_AU",
        "fr_FR", "de_DE", "es_ES", "it_IT", "nl_NL", "pt_BR", "pt_PT",
        "ja_JP", "ko_KR", "zh_TW", "zh_HK", "zh_CN")

    /**
     * Device locale captured by applyLocaleOverride on first launch; until then it holds
     * Locale.US, which reads as "en_US".
     */
    private var systemLocale = Locale.US.toString()

    @JvmStatic
    val currentLocaleTag: String get() = getLocaleOverride() ?: systemLocale

    private fun readLocaleOverride(preferences: SharedPreferences): Locale? {
        // Expects "language_COUNTRY" and uses only the first two underscore-separated parts, so
        // "zh_TW" yields language "zh" and country "TW".
        return preferences.getString("locale_override", null)?.let { locale ->
            val languageAndCountry = locale.split('_')
            Locale(languageAndCountry[0], languageAndCountry[1])
        }
    }

    /**
     * Shows a custom locale dialog so that the user can input a custom locale. For the base language
     * of a custom locale, two letters are OK, such as "es" for Spanish language; in this case we will
     * guess the region for the user by upper-casing same letters, e.g. "ES".
     */
    private fun showCustomLocaleInputDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edittext, null)
        val input = view.findViewById<EditText>(R.id.editText)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter custom locale override")
            .setView(view)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val locale = input.text.toString().trim().toNullIfBlank()?.let {
                    val localeParts = it.split("_")
                    // Single-part input gets its upper-cased copy as the region, so "es" becomes
                    // "es_ES"; input that has an underscore, like "pt_BR", is kept as typed.
                    if (localeParts.size == 1) localeParts[0] + "_" + localeParts[0].uppercase(Locale.ROOT) else it
                }
                // Blank input returns to the picker without saving; an unchanged value saves
                // nothing and skips the callback.
                if (locale == null) {
                    showLocalePicker(context, onLocaleOverrideChanged)
                } else if (getLocaleOverride() != locale) {
                    setLocaleOverride(locale)
                    onLocaleOverrideChanged()
                }
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> showLocalePicker(context, onLocaleOverrideChanged) }
            .create()
        // Opens the keyboard together with the dialog; focus is requested after show so the field
        // takes typing at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    /**
     * Applies the stored locale override, if any, to the given context.
     */
    @JvmStatic
    fun applyLocaleOverride(
        context: Context,
        sharedPreferences: SharedPreferences,
        firstLaunch: Boolean = true
    ): Context {
        var newContext = context
        // Only the first call records the device locale, so later calls leave the recorded value
        // untouched.
        if (firstLaunch) {
            val configuration = context.resources.configuration
            // On API 24 and above the first entry of the locale list is used; older versions read
            // the single locale field.
            systemLocale = (
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0]
                    else configuration.locale
                    ).toString()
        }
        val currentLocale = readLocaleOverride(sharedPreferences)
        if (currentLocale != null) {
            // Setting the JVM default keeps Locale-based formatting in step with the resources of
            // the returned context.
            Locale.setDefault(currentLocale)
            val configuration = context.resources.configuration
            val modifiedConfiguration = Configuration(configuration).also { it.setLocale(currentLocale) }
            // The input context is not modified, so callers must use the returned one; with no
            // override the input context is returned as is and the default locale stays unchanged.
            newContext = context.createConfigurationContext(modifiedConfiguration)
        }
        return newContext
    }

    /**
     * Gets the current locale override. If null, following the system locale. Otherwise the custom
     * locale will apply in the localization lookup.
     */
    fun getLocaleOverride(): String? = AppPreferences.settingsPreferences.getString("locale_override", null)

    /**
     * Gets the system locale set in software settings.
     */
    fun getSystemLocale(): String = systemLocale

    /**
     * Null removes the key so getLocaleOverride returns null again; apply() writes to disk
     * asynchronously but updates the in-memory values at once.
     */
    fun setLocaleOverride(newLocale: String?) {
        AppPreferences.settingsPreferences.edit().also {
            if (newLocale == null) {
                it.remove("locale_override")
            } else {
                it.putString("locale_override", newLocale)
            }
        }.apply()
    }

    fun showLocalePicker(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val currentLocale = getLocaleOverride()
        val choices = arrayListOf("(Follow system locale)")
        // A custom override missing from the fixed list is inserted right after the follow-system
        // entry so it can show as checked, e.g. "es_MX" lands at index 1.
        if (currentLocale != null && !supportedLocales.contains(currentLocale)) {
            choices += currentLocale
        }
        choices += supportedLocales
        choices += "(Add custom…)"
        // With no override the follow-system entry at index 0 is checked; otherwise the override
        // is always present in choices, so indexOf finds it.
        val i = if (currentLocale != null) choices.indexOf(currentLocale) else 0
        MaterialAlertDialogBuilder(context)
            .setTitle("Locale Override")
            .setSingleChoiceItems(choices.toTypedArray(), i) { dialog, which ->
                when (choices[which]) {
                    "(Follow system locale)" -> {
                        if (getLocaleOverride() != null) {
                            setLocaleOverride(null)
                            onLocaleOverrideChanged()
                        }
                        dialog.dismiss()
                        return@setSingleChoiceItems
                    }
                    "(Add custom…)" -> {
                        showCustomLocaleInputDialog(context, onLocaleOverrideChanged)
                        dialog.dismiss()
                        return@setSingleChoiceItems
                    }
                    else -> {
                        // Picking the locale already stored saves nothing and skips the callback.
                        if (getLocaleOverride() != choices[which]) {
                            setLocaleOverride(choices[which])
                            onLocaleOverrideChanged()
                        }
                    }
                }
                // Reached only by the fixed-locale branch; the other two branches dismiss and
                // return on their own.
                dialog.dismiss()
            }
            .show()
    }
}
