/*
 * Draws a circular badge behind an icon image: a filled circle with a white outline, then the icon
 * on top. setAttribution picks the icon and the fill colour from the AttributionType enum. Until
 * it is called, the fill paint keeps Paint's default colour.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.AppResources
import app.util.getColorCompat
import kotlin.math.min

class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(AppResources.ResIds.attributionBadgeStrokeWidth).toFloat()
        isAntiAlias = true
    }

    // Draws a filled, outlined circle behind the icon image.
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Half the stroke lies outside the circle's path, so the stroke width is subtracted to
        // keep the outline inside the view. For example, a 40x30 view with a stroke of 4 gives a
        // radius of 13, and the outer edge lands at 15, half of 30.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(cx, cy, radius, fillPaint)
        // The stroke is drawn after the fill so the outline sits on top. super.onDraw comes last
        // so the icon is painted over both circles.
        canvas.drawCircle(cx, cy, radius, strokePaint)
        super.onDraw(canvas)
    }

    fun setAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        fillPaint.color = context.getColorCompat(type.colorResId)
    }

    /**
     * Each entry pairs an icon with a background colour. Only TWEET uses a different colour; the
     * other three share one.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(AppResources.DrawableResIds.attributionAddIcon, AppResources.ColorRes.attributionBadgeBackground),
        COMMENT(AppResources.DrawableResIds.attributionCommentIcon, AppResources.ColorRes.attributionBadgeBackground),
        LIKE(AppResources.DrawableResIds.attributionLikeIcon, AppResources.ColorRes.attributionBadgeBackground),
        TWEET(AppResources.DrawableResIds.attributionTweetIcon, AppResources.ColorRes.attributionTweetBackground)
    }
}
