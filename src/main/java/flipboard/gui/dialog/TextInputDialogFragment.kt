/*
 * Builds a dialog around a text field whose options are stored by setter calls and then applied to
 * the field in onCreateDialog. Setters and validators only take effect if set before the dialog is
 * created. The field reference is exposed through inputField while the view exists and cleared in
 * onDestroyView.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.gui.FLEditText

class TextInputDialogFragment : AlertDialogFragment() {
    private var maxCharacters: Int? = null
    private var inputType: Int? = null
    private var singleLine = false
    private var maxLines: Int? = null
    private var initialText: CharSequence? = null
    private var hintText: CharSequence? = null
    /**
     * Each validator is attached to the field when the dialog is created.
     */
    val validators: MutableList<METValidator> = mutableListOf()

    var inputField: FLEditText? = null
        private set


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(requireContext(), LayoutRes.dialogTextInput, null)
        val inputField = view.findViewById<FLEditText>(IdRes.textInput)
        this.inputField = inputField
        customView = view
        val dialog = super.onCreateDialog(savedInstanceState)
        // Asks the window to show the soft keyboard when the dialog opens.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The given type is ORed with TYPE_CLASS_TEXT, so variation flags can be passed alone; a
        // null type leaves the field's input type unchanged.
        inputType?.let { inputField.setRawInputType(InputType.TYPE_CLASS_TEXT or it) }
        maxCharacters?.let { inputField.maxCharacters = it }
        inputField.isSingleLine = singleLine
        hintText?.let { inputField.hint = it }
        initialText?.let {
            inputField.setText(it)
            // Puts the cursor after the initial text.
            inputField.setSelection(it.length)
        }
        for (watcher in validators) {
            inputField.addValidator(watcher)
        }
        maxLines?.let { inputField.maxLines = it }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the field reference once the view is gone, so inputField reads null afterwards.
        inputField = null
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setInitialText(text: CharSequence?) {
        initialText = text
    }

    fun setMaxCharacters(max: Int?) {
        maxCharacters = max
    }

    fun setMaxLines(lines: Int?) {
        maxLines = lines
    }

    fun setInputType(type: Int?) {
        inputType = type
    }
}
