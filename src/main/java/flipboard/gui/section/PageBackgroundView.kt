package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.util.getColorCompat
import flipboard.app.R
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * Sits behind a page's items (SectionPage's first child) and draws the divider lines between the
 * template's areas: along each item's inner right and bottom edge, the page's outer edges excepted.
 * A full-bleed page draws none around its top items.
 */
class PageBackgroundView(context: Context) : View(context) {
    private val paint = Paint().apply {
        color = context.getColorCompat(R.color.page_area_divider)
        strokeWidth = resources.displayMetrics.density
    }
    private var template: SectionPageTemplate? = null
    private var itemViews: List<View> = emptyList()
    private var fullBleed = false
    private var landscape = false

    init {
        setWillNotDraw(false)
    }

    /** Binds the page's template and the views laid out in its areas, in area order. */
    fun bindAreas(template: SectionPageTemplate, items: List<FeedItem>, itemViewHolders: List<SectionItem>, fullBleed: Boolean) {
        this.template = template
        itemViews = itemViewHolders.take(items.size).map { it.view }
        this.fullBleed = fullBleed
        invalidate()
    }

    /** Picks the template's landscape areas when true, its portrait areas otherwise. */
    fun setSubViewsOrientation(landscape: Boolean) {
        if (this.landscape != landscape) {
            this.landscape = landscape
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val areas = template?.getAreas(!landscape) ?: return
        for ((index, view) in itemViews.withIndex()) {
            val area = areas.getOrNull(index) ?: break
            if (fullBleed && area.getY(!landscape) == 0f) continue
            if (area.getX(!landscape) + area.getWidth(!landscape) < 1f) {
                val x = view.right.toFloat()
                canvas.drawLine(x, view.top.toFloat(), x, view.bottom.toFloat(), paint)
            }
            if (area.getY(!landscape) + area.getHeight(!landscape) < 1f) {
                val y = view.bottom.toFloat()
                canvas.drawLine(view.left.toFloat(), y, view.right.toFloat(), y, paint)
            }
        }
    }
}
