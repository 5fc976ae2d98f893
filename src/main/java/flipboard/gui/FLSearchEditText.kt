package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * The text field of the search bars: a single line whose keyboard action is search.
 */
open class FLSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle) :
    EditText(context, attrs, defStyle) {
    init {
        isSingleLine = true
        imeOptions = imeOptions or EditorInfo.IME_ACTION_SEARCH
    }
}
