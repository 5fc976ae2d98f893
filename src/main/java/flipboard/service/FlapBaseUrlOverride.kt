/*
 * Lets a developer override the Flap API base URL through two Material dialogs and keeps the
 * choice in settings preferences. currentBaseUrl returns the stored override, or the production
 * default when none is stored. showBaseUrlPicker lists a follow-default entry, any saved custom
 * URLs, the built-in URLs and an add entry. Choosing the add entry switches to
 * buildCustomUrlDialog, which saves a valid URL into the custom set and reopens the picker
 * whenever it closes. onBaseUrlChanged runs only when the effective URL changes.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.AppResources
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object  FlapBaseUrlOverride {
    /**
     * Returns null when no override is stored, and currentBaseUrl then falls back to the
     * production default.
     */
    private fun loadOverrideUrl(): String? {
        return AppPreferences.settingsPreferences.getString("pref_key_flap_base_url_override", null)
    }

    /**
     * Returns null until a custom URL has been saved, and again after Reset.
     */
    private fun loadCustomOverrides(): MutableSet<String>? {
        return AppPreferences.settingsPreferences.getStringSet("pref_key_flap_base_url_custom_overrides_set", null)

    }

    private fun storeOverrideUrl(url: String?) {
        AppPreferences
                .settingsPreferences
                .edit().apply {
                    if (url == null) {
                        remove("pref_key_flap_base_url_override")
                    } else {
                        putString("pref_key_flap_base_url_override", url)
                    }
                }.apply()
    }

    private fun storeCustomOverrides(urls: Set<String>?) {
        AppPreferences
                .settingsPreferences
                .edit().apply {
                    // Both keys are removed together so the set and its size stay in step.
                    if (urls == null) {
                        remove("pref_key_flap_base_url_custom_overrides_set")
                        remove("pref_key_flap_base_url_custom_overrides_set_size")
                    } else {
                        putStringSet("pref_key_flap_base_url_custom_overrides_set", urls)
                        // The size is stored too so that the editor always sees a change when the set was modified in place
                        putInt("pref_key_flap_base_url_custom_overrides_set_size", urls.size)
                    }
                }.apply()
    }

    @JvmStatic
    fun currentBaseUrl() = loadOverrideUrl() ?: "https://prod.api.example"

    private val defaultBaseUrls = linkedSetOf(
            "https://prod.api.example",
            "https://gumby.api.example",
            "https://staging.api.example",
    )

    /**
     * Shows a clickable picker of Flap base URLs, using a nested "add custom URL" dialog
     */
    fun showBaseUrlPicker(
            context: Context,
            onBaseUrlChanged: () -> Unit,
    ) {
        // The order is relied on: index 0 is the follow-default entry and the last index is the
        // add entry. Custom URLs come before the defaults, so a default equal to a custom URL
        // keeps the custom position.
        val urlChoices = LinkedHashSet<String>().apply {
            add("(Follow app default):\nhttps://prod.api.example")
            loadCustomOverrides()?.let(::addAll)
            addAll(defaultBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // An override that is not in the list makes indexOf return -1, so no item starts checked.
        // With no override, index 0 is checked.
        var chosenIdx = loadOverrideUrl()?.let(urlChoices::indexOf) ?: 0
        val onCheckedChange = { dialog: DialogInterface, idx: Int ->
            chosenIdx = idx
            if (idx == urlChoices.lastIndex) {
                dialog.dismiss()
                buildCustomUrlDialog(context, onBaseUrlChanged)
            }
        }
        MaterialAlertDialogBuilder(context)
                .setTitle("Override Flap base URL")
                .setSingleChoiceItems(
                        urlChoices,
                        chosenIdx,
                        onCheckedChange
                )
                .setPositiveButton(AppResources.StringRes.picker_confirm) { _, _ ->
                    val oldUrl = currentBaseUrl()
                    // Index 0 stores null. For example, moving from an explicit prod override to
                    // follow-default leaves currentBaseUrl unchanged, so the callback is skipped.
                    val newUrl = if (chosenIdx == 0) null else urlChoices.getOrNull(chosenIdx)
                    storeOverrideUrl(newUrl)
                    if (oldUrl != currentBaseUrl()) {
                        onBaseUrlChanged()
                    }
                }
                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                .setNeutralButton("Reset") { _, _ ->
                    storeCustomOverrides(null)
                    // The custom URLs are cleared even when the callback does not fire, because
                    // only the effective URL is compared.
                    val oldUrl = currentBaseUrl()
                    storeOverrideUrl(null)
                    if (oldUrl != currentBaseUrl()) {
                        onBaseUrlChanged()
                    }
                }
                .show()
    }

    private fun buildCustomUrlDialog(
            context: Context,
            onBaseUrlChanged: () -> Unit,
    ) {
        // lateinit lets the confirm lambda read the field that is assigned inside apply.
        lateinit var textBox: EditText
        val dialogLayout = View.inflate(context, AppResources.LayoutRes.edit_text_dialog, null).apply {
            // Throws if the inflated layout has no EditText with this id.
            textBox = findViewById<EditText>(AppResources.IdRes.dialog_edit_text)!!.apply {
                setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
                setText("https://" + ".api.example", TextView.BufferType.EDITABLE)
                // Places the cursor right after the eight-character scheme, ready for the host
                // prefix.
                setSelection(8)
            }
        }
        MaterialAlertDialogBuilder(context)
            .setTitle("Enter custom Flap base URL")
            .setView(dialogLayout)
            .setPositiveButton(AppResources.StringRes.custom_url_confirm) { _, _ ->
                val newUrl = textBox.text.toString().trim()
                // Invalid input only shows a toast, and the dismiss listener still reopens the
                // picker.
                if (newUrl.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (newUrl !in defaultBaseUrls) {
                    (loadCustomOverrides() ?: LinkedHashSet()).apply {
                        // Defaults are skipped because the picker already lists them. A repeated
                        // custom URL is absorbed by the set.
                        add(newUrl)
                        storeCustomOverrides(this)
                    }
                }
            }
            .setNegativeButton(AppResources.StringRes.cancel_button, null)
            .setOnDismissListener {
                // Reopen the main dialog when this is discarded
                showBaseUrlPicker(context, onBaseUrlChanged)
            }
            .create()
            .apply {
                // Asks for the keyboard as soon as the dialog appears.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
            .show()
        textBox.requestFocus()
    }

}
