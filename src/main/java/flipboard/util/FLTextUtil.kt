package flipboard.util

import android.text.TextPaint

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
}
