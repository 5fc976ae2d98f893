/*
 * Section page for a single ad: it hides the header, marks itself an image page and draws no score
 * overlay.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.Ad
import flipboard.service.Section

@SuppressLint("ViewConstructor")
class AdSectionView(
        context: Context,
        group: Group,
        section: Section,
        parentSection: Section?,
        navFrom: String,
        val ad: Ad
) : SectionPage(
        context, group, section, parentSection, null, navFrom
) {

    init {
        // Null-safe, since headerView may be absent.
        headerView?.visibility = GONE
        setImagePage(true)
    }

    override fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {}
}
