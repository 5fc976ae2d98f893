/*
 * A section page shown while content loads. It builds its own loading-type group and shows a
 * no-content view whose loading state showLoading and hideLoading toggle. Tracking, visibility
 * timing and the score overlay are turned off.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.res.R
import app.util.getThemeColor
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The group uses sectionPageTemplates[0], so an empty template list throws during construction;
 * hideHeader is copied onto the group.
 */
@SuppressLint("ViewConstructor")
class LoadingSectionView(
        context: Context,
        section: Section,
        parentSection: Section?,
        navFrom: String,
        hideHeader: Boolean = false
) : SectionPage(context, Group(null, FlipboardManager.instance.sectionPageTemplates[0], FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING).apply { this.hideHeader = hideHeader },
        section, parentSection, null, navFrom) {

    // Inflated without a parent; the also block sets the themed background, gives the view the
    // section and registers it.
    private val noContentView: NoContentView = (View.inflate(context, R.layout.sectionview_no_content, null) as NoContentView).also {
        setBackgroundColor(context.getThemeColor(R.attr.sectionBackgroundColor))
        it.section = section
        addItemViewHolder(it)
    }

    // Both toggles go through runFunctionOnMainThread instead of touching the view directly.
    fun showLoading() {
        FlipboardManager.instance.runFunctionOnMainThread { noContentView.setLoading(true) }
    }

    fun hideLoading() {
        FlipboardManager.instance.runFunctionOnMainThread { noContentView.setLoading(false) }
    }

    override fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {}
    override fun isTrackingEnabled(): Boolean {
        return false
    }

    override fun onVisibleDuration(timeSpentMillis: Long) {}
    override fun onVisibleStarted() {
        // do nothing
    }
}
