/*
 * Draws a horizontal stroke along the top padding edge, broken by a notch whose left side drops
 * straight down and whose right side slants back up to the top line. The notch starts at one
 * eighth of the full width and is as wide as the view is tall, so the slant runs at 45 degrees.
 * Setting inverted swaps the stroke color and redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.AppResources.ColorIds
import app.AppResources.ColorRes
import app.util.getColorCompat
import app.util.getThemeColor

/**
 * Draws the top edge of a comment box with a pointer notch.
 */
class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val lineStrokeWidth = 5f
    private val pathStrokeWidth = 2f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    var inverted = false
        set(isInverted) {
            field = isInverted
            val color = if (isInverted) context.getColorCompat(ColorRes.comment_box_stroke_inverted) else context.getThemeColor(ColorIds.comment_box_stroke)
            paint.color = color
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val slantLeft = (width * 0.125).toFloat()
        // The notch width equals the view height: a 400x20 view gives slantLeft 50 and slantRight
        // 70. Padding does not shift the notch.
        val slantRight = slantLeft + height
        paint.strokeWidth = lineStrokeWidth
        canvas.drawLine(left, top, slantLeft, top, paint)
        canvas.drawLine(slantRight, top, right, top, paint)
        // One Paint serves both passes, so the thinner notch stroke is set only after both top
        // segments have been drawn.
        paint.strokeWidth = pathStrokeWidth
        path.reset()
        path.moveTo(slantLeft, top)
        path.lineTo(slantLeft, bottom)
        path.moveTo(slantLeft, bottom)
        path.lineTo(slantRight, top)
        canvas.drawPath(path, paint)
    }

    init {
        paint.color = context.getThemeColor(ColorIds.comment_box_stroke)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }
}
