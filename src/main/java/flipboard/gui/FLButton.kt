package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * The app's Button; shares the text calls of the app's other text views.
 */
open class FLButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.buttonStyle) :
    Button(context, attrs, defStyle), FLTextIntf
