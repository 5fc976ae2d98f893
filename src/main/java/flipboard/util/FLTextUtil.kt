package flipboard.util

import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.widget.TextView

object FLTextUtil {
    /**
     * Estimates whether [textLength] characters fit in a [width] x [height] px box at [textSize] px
     * within [maxLines] lines, taking an average character as 1 / [sizeToCharWidth] of the text size
     * and the line height from [paint]'s font at that size.
     */
    fun doesTextFit(sizeToCharWidth: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, paint: TextPaint): Boolean {
        val charsPerLine = Math.max(1, (width * sizeToCharWidth / textSize).toInt())
        val lines = (textLength + charsPerLine - 1) / charsPerLine
        val sized = TextPaint(paint)
        sized.textSize = textSize.toFloat()
        return lines <= maxLines && lines * sized.getFontMetricsInt(null) <= height
    }

    /** Shows at most [lines] lines of [textView], ending the last one with an ellipsis. */
    fun limitLines(textView: TextView, lines: Int) {
        textView.maxLines = lines
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    /** A tappable stretch of text drawn in [color]. */
    abstract class LinkSpan(val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /** The width in px [textView] needs to show [text] on one line, its paddings included. */
    fun measureTextWidth(textView: TextView, text: CharSequence): Int =
        Math.ceil(textView.paint.measureText(text, 0, text.length).toDouble()).toInt() +
            textView.compoundPaddingLeft + textView.compoundPaddingRight

    /**
     * Sets [textView]'s text size to the largest size, at most [maxTextSizePx] px, at which [text]
     * fits on one line in [availableWidth] px; the size shrinks one dp ([density] px) at a time and
     * never below one dp.
     */
    fun fitTextSize(textView: TextView, text: String, availableWidth: Int, maxTextSizePx: Int, density: Float) {
        val paint = TextPaint(textView.paint)
        val step = Math.max(1f, density)
        var size = maxTextSizePx.toFloat()
        while (size > step) {
            paint.textSize = size
            if (paint.measureText(text) <= availableWidth) break
            size -= step
        }
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.max(size, step))
    }
}
