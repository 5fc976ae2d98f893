package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * The app's text field: a [MaterialEditText], with its helper text, character counter and
 * validators.
 */
open class FLEditText(context: Context, attrs: AttributeSet?) : MaterialEditText(context, attrs) {
    /** Whether the text is valid; by default it runs the validators on the text now. */
    open fun isValid(): Boolean = validate()
}
