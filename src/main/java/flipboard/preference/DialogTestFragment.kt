/*
 * Builds a developer screen whose rows each open a test dialog, so dialog layouts can be compared
 * across combinations of title, message, buttons and choice lists. onCreatePreferences fills the
 * screen through addDialogSamples, which calls addDialogPreference once for each pairing of title
 * and message. Each row there gets a listener that holds fixed button labels and calls showDialog
 * when the row is clicked. showDialog fills either an AlertDialogFragment or a
 * MaterialAlertDialogBuilder, depending on the group's isFragment flag. One separate row opens a
 * text input dialog whose positive button closes it only after the field's validate() check
 * passes.
 */
package flipboard.preference

import androidx.fragment.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.AppResources.StringRes
import app.util.DisplayUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.TextInputDialogFragment

/**
 * Builds every row in code rather than from XML. No row is given a key; each row only opens a
 * dialog.
 */
class DialogTestFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the screen is created, so the screen and every row added to it go
        // through a manager that already uses this preferences file name.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        val validateCategory = PreferenceCategory(context)
        validateCategory.title = "Test validate edit text"
        validateCategory.setIconSpaceReserved(false)
        screen.addPreference(validateCategory)

        // This is the only row outside the generated groups. It opens the validating text input
        // dialog instead of going through showDialog.
        val validatePref = Preference(context)
        validatePref.title = "Dialog with edit text"
        validatePref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The cast requires the host activity to be a FlipboardActivity, because the input
                // dialog is shown through that activity.
                showTestInputDialog(activity as FlipboardActivity)
                return true
            }
        }
        validatePref.setIconSpaceReserved(false)
        validateCategory.addPreference(validatePref)

        // Adds five groups of nine categories each. The first three groups use the plain builder
        // with no list, a single-choice list and a multiple-choice list. The last two use the
        // dialog fragment. With seven rows per category, this adds 5 × 9 × 7 = 315 dialog rows.
        addDialogSamples(screen, "No choices", null, null, false)
        addDialogSamples(screen, "Single choice", options, null, false)
        addDialogSamples(screen, "Multiple choice", null, options, false)
        addDialogSamples(screen, "Dialog fragment with no choices", null, null, true)
        addDialogSamples(screen, "Dialog fragment with single choices", options, null, true)

        // The screen is attached only after the whole tree is built.
        setPreferenceScreen(screen)
    }

    /**
     * Adds nine categories by pairing each of three titles (short, none, long) with each of three
     * messages (none, short, long). Each pairing's description goes before the suffix, so every
     * category title on the screen is distinct. The choice arrays and isFragment pass through
     * unchanged.
     */
    private fun addDialogSamples(preferenceScreen: PreferenceScreen, categoryTitleSuffix: String, singleChoices: Array<String>?, multipleChoices: Array<String>?, isFragment: Boolean) {
        addDialogPreference(preferenceScreen, "Dialog with short title and no message: " + categoryTitleSuffix, isFragment, "This title is short", null, singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with short title and short message: " + categoryTitleSuffix, isFragment, "This title is short", "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with short title and long message: " + categoryTitleSuffix, isFragment, "This title is short", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and short message: " + categoryTitleSuffix, isFragment, null, "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and long message: " + categoryTitleSuffix, isFragment, null, "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and no message: " + categoryTitleSuffix, isFragment, null, null, singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and short message: " + categoryTitleSuffix, isFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and long message: " + categoryTitleSuffix, isFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and no message: " + categoryTitleSuffix, isFragment, "This title is long, it's for sure longer than the short title. Including this count", null, singleChoices, multipleChoices)
    }

    /**
     * Adds one category with seven rows, one for each non-empty set of positive, negative and
     * neutral buttons (2^3 − 1 = 7). Each row gets its own listener carrying the same title,
     * message, choices and isFragment flag. The listeners differ only in which button labels they
     * pass to showDialog.
     */
    private fun addDialogPreference(preferenceScreen: PreferenceScreen, categoryTitle: String, isFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        val category = PreferenceCategory(context)
        category.title = categoryTitle
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val positivePref = Preference(context)
        positivePref.title = "Dialog with positive button"
        positivePref.onPreferenceClickListener = PositiveDialogListener(positivePref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        positivePref.setIconSpaceReserved(false)
        category.addPreference(positivePref)

        val negativePref = Preference(context)
        negativePref.title = "Dialog with negative button"
        negativePref.onPreferenceClickListener = NegativeDialogListener(negativePref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        negativePref.setIconSpaceReserved(false)
        category.addPreference(negativePref)

        val neutralPref = Preference(context)
        neutralPref.title = "Dialog with Neutral button"
        neutralPref.onPreferenceClickListener = NeutralDialogListener(neutralPref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        neutralPref.setIconSpaceReserved(false)
        category.addPreference(neutralPref)

        val positiveNegativePref = Preference(context)
        positiveNegativePref.title = "Dialog with positive and negative"
        positiveNegativePref.onPreferenceClickListener = PositiveNegativeDialogListener(positiveNegativePref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        positiveNegativePref.setIconSpaceReserved(false)
        category.addPreference(positiveNegativePref)

        val positiveNeutralPref = Preference(context)
        positiveNeutralPref.title = "Dialog with positive and neutral"
        positiveNeutralPref.onPreferenceClickListener = PositiveNeutralDialogListener(positiveNeutralPref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        positiveNeutralPref.setIconSpaceReserved(false)
        category.addPreference(positiveNeutralPref)

        val negativeNeutralPref = Preference(context)
        negativeNeutralPref.title = "Dialog with Negative and neutral"
        negativeNeutralPref.onPreferenceClickListener = NegativeNeutralDialogListener(negativeNeutralPref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        negativeNeutralPref.setIconSpaceReserved(false)
        category.addPreference(negativeNeutralPref)

        val threeButtonsPref = Preference(context)
        threeButtonsPref.title = "Dialog with three buttons"
        threeButtonsPref.onPreferenceClickListener = ThreeButtonDialogListener(threeButtonsPref, this, dialogTitle, dialogMessage, singleChoices, multipleChoices, isFragment)
        threeButtonsPref.setIconSpaceReserved(false)
        category.addPreference(threeButtonsPref)
    }

    /**
     * Each listener class below differs only in which of the three button labels it passes. A null
     * label leaves that button off the dialog.
     */
    private class PositiveDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // The context is read from the stored row. The listener is attached to that same row,
            // so it matches the clicked preference.
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, "Positive", null, null, singleChoices, multipleChoices)
            // Returning true tells the preference framework that the click was handled.
            return true
        }
    }

    private class NegativeDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, null, "Negative", null, singleChoices, multipleChoices)
            return true
        }
    }

    private class NeutralDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, null, null, "Neutral", singleChoices, multipleChoices)
            return true
        }
    }

    private class PositiveNegativeDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, "Positive", "Negative", null, singleChoices, multipleChoices)
            return true
        }
    }

    private class PositiveNeutralDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, "Positive", null, "Neutral", singleChoices, multipleChoices)
            return true
        }
    }

    private class NegativeNeutralDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, null, "Negative", "Neutral", singleChoices, multipleChoices)
            return true
        }
    }

    private class ThreeButtonDialogListener internal constructor(private val preference: Preference, private val fragment: DialogTestFragment, private val title: String?, private val message: String?, private val singleChoices: Array<String>?, private val multipleChoices: Array<String>?, private val isFragment: Boolean) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = this.preference.context
            fragment.showDialog(context, isFragment, title, message, "Positive", "Negative", "Neutral", singleChoices, multipleChoices)
            return true
        }
    }

    /**
     * Shows one test dialog. With isFragment set, it configures an AlertDialogFragment and shows
     * it through this fragment's parentFragmentManager. Otherwise it builds a dialog with
     * MaterialAlertDialogBuilder and shows it immediately. A null title, message or button text
     * leaves that part unset.
     */
    private fun showDialog(context: Context, isFragment: Boolean, title: String? = null, message: String? = null, positiveButtonText: String? = null, negativeButtonText: String? = null, neutralButtonText: String? = null, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        if (isFragment) {
            val dialog = AlertDialogFragment()
            title?.let { dialog.setTitle(it) }
            message?.let { dialog.setMessage(it) }
            positiveButtonText?.let { dialog.setPositiveButton(it) }
            negativeButtonText?.let { dialog.setNegativeButton(it) }
            neutralButtonText?.let { dialog.setNeutralButton(it) }

            // Item 0 starts selected, so with the shared three options the dialog opens with "one"
            // checked. This branch reads only singleChoices, not multipleChoices.
            singleChoices?.let { dialog.setSingleChoiceItems(it, 0) }
            // Because the tag is null, the fragment manager holds no name by which this dialog
            // could be looked up later.
            dialog.show(parentFragmentManager, null)
        } else {
            val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            title?.let { builder.setTitle(it) }
            message?.let { builder.setMessage(it) }
            // A null click listener still adds the button. AlertDialog closes itself after a
            // button press, so these buttons only dismiss.
            positiveButtonText?.let { builder.setPositiveButton(it, null) }
            negativeButtonText?.let { builder.setNegativeButton(it, null) }
            neutralButtonText?.let { builder.setNeutralButton(it, null) }

            // Preselects index 0, like the fragment branch. This overload requires a listener, and
            // the one passed does nothing.
            singleChoices?.let { builder.setSingleChoiceItems(it, 0, NoOpClickListener) }
            multipleChoices?.let { choices ->
                val checked = choices.map { false }.toBooleanArray()
                builder.setMultiChoiceItems(choices, checked, NoOpMultiChoiceListener)
            }
            // show() creates and displays the dialog in one call. No reference is kept, so the
            // dialog closes only through its own buttons or cancel handling.
            builder.show()
        }
    }

    /**
     * Sets up the text input dialog's field limits, starting text and validator, then passes it to
     * configureAndShowInput for the title, buttons and listener.
     */
    private fun showTestInputDialog(flipboardActivity: FlipboardActivity) {
        val inputDialog = TextInputDialogFragment()
        // The three flags combine by bitwise or into one input type value: capitalize each word,
        // allow multiple lines and turn off suggestions.
        inputDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // Matches the 140 limit in LengthLimitValidator, which accepts lengths up to and including
        // it.
        inputDialog.setMaxCharacters(140)
        inputDialog.setSingleLine(true)
        // The starting text is 14 characters long: not empty and under 140, so the length check
        // accepts it as first shown.
        inputDialog.setInitialText("This is a test")
        // Adds the length check to the dialog's validator list, alongside any validators it
        // already holds.
        inputDialog.validators.add(LengthLimitValidator(""))
        configureAndShowInput(inputDialog, flipboardActivity)
    }

    /**
     * Finishes configuring the input dialog and shows it through the activity under the tag
     * "edit_dialog".
     */
    private fun configureAndShowInput(inputDialog: TextInputDialogFragment, flipboardActivity: FlipboardActivity) {
        inputDialog.setTitle("This is a test")
        // With automatic dismissal off, the dialog stays open after any button press until
        // InputDialogListener closes it.
        inputDialog.setDismissOnButtonClick(false)
        inputDialog.setPositiveButton(StringRes.positiveButtonLabel)
        inputDialog.setNegativeButton(StringRes.negativeButtonLabel)
        // The listener is given the dialog itself so that it can read the dialog's input field
        // when a button is pressed.
        inputDialog.setListener(InputDialogListener(inputDialog, flipboardActivity))
        inputDialog.show(flipboardActivity, "edit_dialog")
    }

    /**
     * Checks the same 140 limit set on the dialog. For example, 0 characters fail, 140 pass and
     * 141 fail.
     */
    private class LengthLimitValidator(value: String) : com.rengwuxian.materialedittext.validation.METValidator(value) {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            // Valid only when the text is not empty and at most 140 characters long.
            return !isEmpty && text.length <= 140
        }
    }

    /**
     * These are stateless singletons, so one instance serves every dialog. The builder's list
     * calls require a listener, and these do nothing with the click.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {}
    }

    private object NoOpMultiChoiceListener : DialogInterface.OnMultiChoiceClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int, b: Boolean) {}
    }

    /**
     * Handles the input dialog's buttons. It is built with the dialog it serves and reads that
     * dialog's inputField, not the DialogFragment passed to each callback.
     */
    private class InputDialogListener internal constructor(private val inputDialog: TextInputDialogFragment, private val activity: FlipboardActivity) : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            val inputField = inputDialog.inputField
            // If the dialog has no input field, nothing happens. Because dismissal on click is
            // off, the dialog then stays open.
            inputField?.let {
                // Dismiss only when the input passes validation, otherwise animate the field
                if (it.validate()) {
                    dialog.dismiss()
                } else {
                    // The shake signals that the text was rejected, while the dialog stays open
                    // for another try.
                    DisplayUtil.shakeAnimation(it).start()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            // The negative button closes the dialog without running any validation, whatever the
            // text.
            dialog.dismiss()
        }

        override fun onNeutral(dialog: DialogFragment) {
            // Hides the soft keyboard for the activity but leaves the dialog open.
            DisplayUtil.hideSoftKeyboard(activity)
        }
    }
}
