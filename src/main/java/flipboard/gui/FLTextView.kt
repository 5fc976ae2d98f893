package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

/**
 * The app's TextView: text sizes given as whole numbers, and an inverted mode (light text on a dark
 * background) in which links are drawn white.
 */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TextView(context, attrs, defStyle), FLTextIntf {
    private val defaultLinkColors: ColorStateList? = linkTextColors
    private var inverted = false

    fun applyTextSize(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    open fun setInverted(inverted: Boolean) {
        if (this.inverted == inverted) return
        this.inverted = inverted
        if (inverted) setLinkTextColor(Color.WHITE) else setLinkTextColor(defaultLinkColors)
    }
}
