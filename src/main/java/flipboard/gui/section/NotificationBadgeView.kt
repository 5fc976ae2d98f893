/*
 * Draws a round badge: a filled circle with a white outline, centred in the view and sized to its
 * smaller side, with the fill colour and stroke width taken from resources.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.getColorCompat
import app.AppResources

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val fillPaint = Paint().apply {
        color = context.getColorCompat(AppResources.ColorRes.notification_badge_fill)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(AppResources.ResIds.notification_badge_stroke_width).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.run {
            val cx = width / 2f
            val cy = height / 2f
            // Subtracting the stroke width keeps the outline inside the view, since a stroke
            // straddles the circle edge; a 40x30 view with a 4px stroke gives radius 13, outer
            // edge 15.
            val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
            drawCircle(cx, cy, radius, fillPaint)
            drawCircle(cx, cy, radius, strokePaint)

            // super.onDraw runs after both circles, so anything the base view draws would lie on
            // top of the badge.
            super.onDraw(canvas)
        }
    }

}
