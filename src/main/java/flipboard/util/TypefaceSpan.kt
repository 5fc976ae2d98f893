/*
 * Span that swaps in a typeface for both drawing and measuring, so the measured width matches what
 * is drawn.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * To be used as a [CharacterStyle] with a [Spannable]
 */
class TypefaceSpan(
    private val typeface: Typeface
) : MetricAffectingSpan() {

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Styles the old typeface had but the new one lacks are faked. For example, old
        // BOLD_ITALIC over a NORMAL typeface gives fake bold and a -0.25 skew.
        val fakeStyle = oldStyle and typeface.style.inv()
        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fakeStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }

}
