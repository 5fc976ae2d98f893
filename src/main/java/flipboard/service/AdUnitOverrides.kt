/*
 * Keeps debug overrides for ad settings in settingsPreferences and shows dialogs to edit them.
 * Three string overrides (an FLCPM value, a pre-roll ad unit ID and a GAM ad unit ID) each have a
 * getter and a setter, and a null passed to the setter removes the key. The OK and Done buttons
 * compare the new value with the stored one and call the caller's callback only when it differs;
 * the FLCPM and pre-roll Clear buttons always call it. The GAM picker merges user-added IDs, saved
 * as a string set, with the built-in list. Its last entry opens a second dialog that saves a new
 * ID and reopens the picker when dismissed.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import app.R
import app.util.toNullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object AdUnitOverrides {

    /**
     * The 32 numbered IDs from 1..32 come first, followed by the fixed entries in their written
     * order. Positions here decide the positions shown in the GAM picker after its first entry and
     * any custom IDs.
     */
    private val unitIds: List<String> = (1..32)
        .map { "/21709104563/testing/celtra/celtra$it" } +
            setOf(
                "/21709104563/testing/InMobi_Android_Test",
                "/21709104563/testing/facebook_testing",
                "/21709104563/testing/in_feed_video_optional",
                "/21709104563/testing/display_300_250",
                "/21709104563/testing/display_300_600",
                "/21709104563/testing/constructed_native",
                "/21709104563/adx_native_test",
                "/21709104563/testing/static_fsa",
                "/21709104563/testing/static_fsa_multilink",
                "/21709104563/testing/cinemaloop_vertical",
                "/21709104563/testing/cinemaloop_horizontal",
                "/21709104563/testing/MoPub_Briefing_300x250_Android_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_300x250_Mobile",
                "/21709104563/testing/MoPub_FlipBoard_Android_Native_Mobile",
                "/21709104563/testing/MoPub_Briefing_Native_Android_Mobile",
                "/6499/example/native",
                "/6499/example/native-video",
                "/6499/example/native-backfill",
                "/21709104563/testing/custom_template",
                "/21709104563/testing/troubleshoot/collection"
            )

    /**
     * Each getter returns null while no override is stored.
     */
    fun getFlcpmOverride() =
        AppPreferences.settingsPreferences.getString("pref_key_flcpm_override", null)

    fun getPrerollAdUnitIdOverride() =
        AppPreferences.settingsPreferences.getString("pref_key_preroll_ad_unit_id_override", null)

    fun getGamUnitIdOverride() =
        AppPreferences.settingsPreferences.getString("pref_key_gam_unit_id_override", null)

    /**
     * Passing null removes the key, so getFlcpmOverride returns null again. apply writes to disk
     * in the background, but the in-memory value changes at once, so a getter called right after
     * sees the new value. The other two setters follow the same rule for their own keys.
     */
    fun setFlcpmOverride(value: String?) {
        with(AppPreferences.settingsPreferences.edit()) {
            if (value == null) {
                remove("pref_key_flcpm_override")
            } else {
                putString("pref_key_flcpm_override", value)
            }
            apply()
        }
    }

    fun setPrerollAdUnitIdOverride(value: String?) {
        with(AppPreferences.settingsPreferences.edit()) {
            if (value == null) {
                remove("pref_key_preroll_ad_unit_id_override")
            } else {
                putString("pref_key_preroll_ad_unit_id_override", value)
            }
            apply()
        }
    }

    fun setGamUnitIdOverride(value: String?) {
        with(AppPreferences.settingsPreferences.edit()) {
            if (value == null) {
                remove("pref_key_gam_unit_id_override")
            } else {
                putString("pref_key_gam_unit_id_override", value)
            }
            apply()
        }
    }

    /**
     * Returns null when no custom ID has ever been saved or after Reset cleared them.
     */
    private fun loadCustomOverrides(): MutableSet<String>? =
        AppPreferences.settingsPreferences.getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)

    /**
     * Stores the set and its count under separate keys. Null removes both keys together, so
     * neither is left without the other.
     */
    private fun saveCustomOverrides(value: MutableSet<String>?) {
        with(AppPreferences.settingsPreferences.edit()) {
            if (value == null) {
                remove("pref_key_gam_unit_id_custom_overrides_set")
                remove("pref_key_gam_unit_id_custom_overrides_set_size")
            } else {
                putStringSet("pref_key_gam_unit_id_custom_overrides_set", value)
                putInt("pref_key_gam_unit_id_custom_overrides_set_size", value.size)
            }
            apply()
        }
    }


    /**
     * The dialog must be created before show and focus, because the soft-input mode has to be set
     * on its window first.
     */
    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_interstitial_test_tools, null)

        val input = view.findViewById<EditText>(R.id.override_value)
        // Asks the keyboard for digits only.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // A null override leaves the field empty. selectAll lets the first keystroke replace the
        // old value.
        input.setText(getFlcpmOverride())
        input.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(R.string.ok_button,
                DialogInterface.OnClickListener { d, _ ->
                    val flcpmOverride = input.text.toString().trim().toNullIfBlank()
                    // A blank entry becomes null, which clears the override. For example, if "5"
                    // is stored and the user types " 5 ", trimming gives "5", the values match,
                    // and neither the save nor the callback runs.
                    if (getFlcpmOverride() != flcpmOverride) {
                        setFlcpmOverride(flcpmOverride)
                        onFlcpmOverrideChanged()
                    }
                }
            )
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear, DialogInterface.OnClickListener { d, _ ->
                setFlcpmOverride(null)
                // The callback runs even when nothing was stored.
                onFlcpmOverrideChanged()
            })
            .create()

        // Opens the keyboard together with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }


    /**
     * This works like the FLCPM dialog, but the field has no numeric input type, so any unit ID
     * text can be typed.
     */
    fun showPrerollOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_interstitial_test_tools, null)

        val input = view.findViewById<EditText>(R.id.override_value)
        input.setText(getPrerollAdUnitIdOverride())
        input.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(R.string.ok_button,
                DialogInterface.OnClickListener { d, _ ->
                    val prerollOverride = input.text.toString().trim().toNullIfBlank()
                    if (getPrerollAdUnitIdOverride() != prerollOverride) {
                        setPrerollAdUnitIdOverride(prerollOverride)
                        onPrerollAdOverrideChanged()
                    }
                }
            )
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear, DialogInterface.OnClickListener { d, _ ->
                setPrerollAdUnitIdOverride(null)
                onPrerollAdOverrideChanged()
            })
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }


    fun showUnitIdOverrideDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // LinkedHashSet keeps the order in which items are added and drops repeats. A custom ID
        // that matches a built-in ID therefore appears once, at the custom position. Index 0 is
        // always "(No override)" and the last index is always the add entry. With two custom IDs,
        // indices 1–2 are those IDs and index 3 is the first numbered ID.
        val items = LinkedHashSet<String>().run {
            add("(No override)")
            loadCustomOverrides()?.let { set ->
                addAll(set)
            }
            addAll(unitIds)
            add("(Add custom ad unit ID…)")
            toTypedArray()
        }
        // Preselects the row of the stored override, or row 0 when none is stored.
        var initialSelectedIndex = if (getGamUnitIdOverride() != null) {
            items.indexOf(getGamUnitIdOverride())
        } else {
            0
        }

        // Tapping a row only records its index. Nothing is saved until Done is pressed.
        MaterialAlertDialogBuilder(context)
            .setTitle("Override GAM ad unit ID")
            .setSingleChoiceItems(items, initialSelectedIndex,
                DialogInterface.OnClickListener { d, i ->
                    initialSelectedIndex = i
                    // The last entry opens the custom unit ID input
                    if (i == items.lastIndex) {
                        // The dialog closes without a Done click, so the stored override stays
                        // unchanged while the custom ID dialog is open.
                        d.dismiss()
                        showCustomUnitDialog(context, onUnitIdOverrideChanged)
                    }
                }
            )
            .setPositiveButton(R.string.done_button,
                DialogInterface.OnClickListener { _, _ ->
                    val selectedItem = if (initialSelectedIndex == 0) {
                        null
                    } else {
                        items.getOrNull(initialSelectedIndex)
                    }
                    if (getGamUnitIdOverride() != selectedItem) {
                        setGamUnitIdOverride(selectedItem)
                        onUnitIdOverrideChanged()
                    }
                }
            )
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset",
                DialogInterface.OnClickListener { d, i ->
                    saveCustomOverrides(null)
                    // Reset always deletes every custom ID. The callback runs only if an override
                    // was actually removed.
                    if (getGamUnitIdOverride() != null) {
                        setGamUnitIdOverride(null)
                        onUnitIdOverrideChanged()
                    }
                }
            )
            .show()
    }

    private fun showCustomUnitDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_interstitial_test_tools, null)

        val input = view.findViewById<EditText>(R.id.override_value)
        // The field starts with this prefix and the cursor at its end, so the user types only the
        // rest of the ID.
        val prefix = "/21709104563/"
        input.setText(prefix, TextView.BufferType.EDITABLE)
        input.setSelection(input.text.length)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(R.string.add_button,
                DialogInterface.OnClickListener { d, _ ->
                    val unitId = input.text.toString().trim().replace(" ", "")
                    // IDs already in the built-in list are not stored again. A repeated custom ID
                    // is absorbed by the set.
                    if (!unitIds.contains(unitId)) {
                        // Starts a new ordered set when no custom IDs have been saved yet.
                        val customOverrides = loadCustomOverrides() ?: LinkedHashSet()
                        customOverrides.add(unitId)
                        saveCustomOverrides(customOverrides)
                    }
                }
            )
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener(DialogInterface.OnDismissListener {
                // The listener runs on any dismissal, whether from Add, Cancel or back. The picker
                // is rebuilt and reloads the custom IDs, so an ID added here appears in the new
                // list, though it is not selected.
                showUnitIdOverrideDialog(context, onUnitIdOverrideChanged)
            })
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

}
