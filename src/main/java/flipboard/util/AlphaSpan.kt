/*
 * Multiplies the alpha channel of the paint color by a fixed factor and keeps red, green and blue
 * unchanged.
 */
package flipboard.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

/**
 * Scales the opacity of a span.
 */
class AlphaSpan(private val alpha: Float) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color

        // Alpha is bits 24 to 31. With a factor of 0.5, an opaque 255 becomes round(127.5) = 128.
        @ColorInt val newColor = Color.argb(
            (alpha * ((color shr 24) and 0xFF)).roundToInt(),
            (color shr 16) and 0xFF,
            (color shr 8) and 0xFF,
            color and 0xFF
        )
        ds.color = newColor
    }
}
