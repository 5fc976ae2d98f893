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

    /** A web link in text, drawn in [color]; a tap opens [url] in the in-app browser. */
    class FLURLSpan(val url: String, color: Int) : LinkSpan(color) {
        override fun onClick(widget: android.view.View) {
            NavigationUtil.openInAppBrowser(widget.context, "", url, "link")
        }
    }
}
