/*
 * Keeps developer overrides for the Flint base URL, an ad value and an order value in the app's
 * settings preferences, and shows the dialogs that edit them. Each override is a property whose
 * setter writes or removes its own preference key and whose getter reads that key back, so nothing
 * is held in memory and each read sees the latest saved value. The base-URL picker and the
 * custom-URL entry dialog call each other: picking the last menu entry closes the picker and opens
 * the entry dialog, and closing the entry dialog reopens the picker so a newly added URL shows up.
 * Callers pass a callback that the dialogs invoke after saving.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import app.res.R.id
import app.res.R.layout
import app.res.R.string
import app.util.toNullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object FlintOverrides {

    private val defaultBaseUrl = "https://ad.newsreader.example"
    /**
     * Built-in choices always listed in the picker; being a LinkedHashSet, menu order follows
     * insertion.
     */
    private val defaultOverrideUrls = linkedSetOf(
        "https://ad.newsreader.example",
        "https://ad-beta.newsreader.example"
    )

    private var baseUrlOverride: String?
        set(value) {
            AppPreferences.settingsPreferences.edit {
                // Null removes the key instead of storing null, so the getter's null default means
                // "no override".
                if (value == null) {
                    remove("pref_key_flint_base_url_override")
                } else {
                    putString("pref_key_flint_base_url_override", value)
                }
            }
        }
        get() = AppPreferences.settingsPreferences.getString("pref_key_flint_base_url_override",
            null)

    /**
     * URLs the user added through the entry dialog; null when none were ever added or after Reset.
     */
    private var customBaseUrlOverrides: MutableSet<String>?
        set(value) {
            AppPreferences.settingsPreferences.edit {
                // Both keys are removed together so the stored size never outlives the set it
                // counts.
                if (value == null) {
                    remove("pref_key_flint_base_url_custom_overrides_set")
                    remove("pref_key_flint_base_url_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_flint_base_url_custom_overrides_set",
                        value)
                    putInt("pref_key_flint_base_url_custom_overrides_set_size",
                        value.size)
                }
            }
        }
        get() = AppPreferences.settingsPreferences.getStringSet("pref_key_flint_base_url_custom_overrides_set",
            null)

    /**
     * Effective URL: the saved override if any, else the default.
     */
    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: defaultBaseUrl

    @JvmStatic
    fun getDefaultBaseUrl(): String {
        return defaultBaseUrl
    }

    var adOverride: String?
        set(value) {
            AppPreferences.settingsPreferences.edit {
                if (value == null) {
                    remove("ad_override")
                } else {
                    putString("ad_override", value)
                }
            }
        }
        get() = AppPreferences.settingsPreferences.getString("ad_override", null)

    var orderOverride: String?
        set(value) {
            AppPreferences.settingsPreferences.edit {
                if (value == null) {
                    remove("order_override")
                } else {
                    putString("order_override", value)
                }
            }
        }
        get() = AppPreferences.settingsPreferences.getString("order_override", null)

    // Flint configuration
    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // A LinkedHashSet keeps insertion order and drops duplicates, so a custom URL equal to a
        // built-in one appears only once.
        val baseUrlMenu = LinkedHashSet<String>()
        // Index 0 is a label, not a URL; the OK handler treats index 0 as "clear the override"
        // rather than saving this text.
        baseUrlMenu.add("(Follow app default):\n" + defaultBaseUrl)
        customBaseUrlOverrides?.let {
            baseUrlMenu.addAll(it)
        }
        baseUrlMenu.addAll(defaultOverrideUrls)
        // With one custom URL the menu has 5 entries: label, custom, two built-ins, and this one
        // at index 4, which opens the entry dialog.
        baseUrlMenu.add("(Add custom URL…)")
        val baseUrlOptions = baseUrlMenu.toTypedArray()
        // Starts on the label entry when no override is saved; otherwise moves to where the saved
        // URL sits in the menu.
        var baseUrlMenuSelectedIndex = 0
        baseUrlOverride?.let { baseUrl ->
            baseUrlMenuSelectedIndex = baseUrlOptions.indexOf(baseUrl)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle("Override Flint base URL")
            .setSingleChoiceItems(baseUrlOptions, baseUrlMenuSelectedIndex) { dialog, i ->
                baseUrlMenuSelectedIndex = i
                // The last entry opens the custom URL entry dialog
                if (i == baseUrlOptions.lastIndex) {
                    dialog.dismiss()
                    showBaseUrlEntryDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(string.ok) { _, _ ->
                val existingBaseUrl = baseUrl
                // Example: picking the built-in entry equal to the default saves it as an
                // override, yet baseUrl stays the same, so the callback is skipped.
                if (baseUrlMenuSelectedIndex == 0) {
                    baseUrlOverride = null
                } else {
                    baseUrlOverride = baseUrlOptions.getOrNull(baseUrlMenuSelectedIndex)
                }
                // The callback fires only when the effective URL changed, not on every save.
                if (existingBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(string.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                customBaseUrlOverrides = null
                // Reset also drops all custom URLs, but the callback depends only on whether the
                // effective URL moved.
                val existingBaseUrl = baseUrl
                baseUrlOverride = null
                if (existingBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showBaseUrlEntryDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val dialogView = View.inflate(context, layout.dialog_content_edittext, null)
        val editTextView = dialogView.findViewById<EditText>(id.dialog_edittext)
        editTextView.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // Prefills the scheme and domain so the user types just the subdomain.
        editTextView.setText("https://" + ".newsreader.example", TextView.BufferType.EDITABLE)
        editTextView.setSelection(8) // after "https://"
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter custom Flint base URL")
            .setView(dialogView)
            .setPositiveButton(string.add) { _, _ ->
                val urlString = editTextView.text.toString().trim()
                // OkHttp's parser returns null for text that is not an http or https URL, which
                // the Toast reports.
                val url = urlString.toHttpUrlOrNull()
                if (url == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else {
                    // Built-in URLs are not copied into the custom set since the menu already
                    // lists them.
                    if (!defaultOverrideUrls.contains(urlString)) {
                        val customBaseUrlOverrides = this.customBaseUrlOverrides ?: LinkedHashSet()
                        customBaseUrlOverrides.add(urlString)
                        // Reassigning runs the setter, which writes both the set and its size to
                        // preferences.
                        this.customBaseUrlOverrides = customBaseUrlOverrides
                    }
                }
            }
            .setNegativeButton(string.cancel, null)
            .setOnDismissListener {
                // Runs however this dialog closes (add, cancel or back), returning the user to the
                // picker.
                showBaseUrlDialog(context, onBaseUrlChanged)
            }
            .create()
        // Asks for the keyboard to open as the dialog appears; focus is requested after show so
        // the field receives it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editTextView.requestFocus()
    }

    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val dialogView = View.inflate(context, layout.dialog_content_edittext, null)
        val editTextView = dialogView.findViewById<EditText>(id.dialog_edittext)
        // Starts with the saved value selected so typing replaces it outright.
        editTextView.setText(adOverride)
        editTextView.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter ad override")
            .setView(dialogView)
            .setPositiveButton(string.save) { _, _ ->
                val newAdOverride = editTextView.text.toString().trim().toNullIfBlank()
                // Saves and notifies only when the trimmed text differs from the stored value.
                if (adOverride != newAdOverride) {
                    adOverride = newAdOverride
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(string.cancel, null)
            .setNeutralButton(string.reset) { _, _ ->
                adOverride = null
                // Reset notifies even when no override was saved.
                onAdOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editTextView.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val dialogView = View.inflate(context, layout.dialog_content_edittext, null)
        val editTextView = dialogView.findViewById<EditText>(id.dialog_edittext)
        // Number-only keyboard; the value is still stored as a string.
        editTextView.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        editTextView.setText(orderOverride)
        editTextView.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter order override")
            .setView(dialogView)
            .setPositiveButton(string.save) { _, _ ->
                val newOrderOverride = editTextView.text.toString().trim().toNullIfBlank()
                // Same rule as the ad dialog: unchanged input saves nothing and skips the
                // callback.
                if (orderOverride != newOrderOverride) {
                    orderOverride = newOrderOverride
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(string.cancel, null)
            .setNeutralButton(string.reset) { _, _ ->
                orderOverride = null
                // Always notifies, whatever the previous value was.
                onOrderOverrideChanged()
            }
            .create()
        // Keyboard and focus handling match the other two edit dialogs.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editTextView.requestFocus()
    }
}
