/*
 * Renders a community section's header. The title, author description and background image come
 * straight from the Section, while the metric bar is filled asynchronously from the section's
 * sidebar groups. The constructor inflates the layout and styles the bar, so bindSection must be
 * called afterwards to fill in the content. Each bindSection call starts a new sidebar-group load
 * and replaces the metric click listener.
 */
package flipboard.gui.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showMembersSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.findActivity
import app.res.R
import app.util.getColorCompat
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.setTextAndVisibility

class CommunityHeaderView(context: Context) : FrameLayout(context) {

    private val titleTextView: TextView by bindView(R.id.community_header_title)
    private val subtitleTextView: TextView by bindView(R.id.community_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(R.id.community_header_background)
    private val metricBar: MetricBar by bindView(R.id.community_header_metric_bar)

    init {
        // Inflation has to come before the margin and color steps below, because they read views
        // that only exist in the inflated layout. Fold devices get the dimension top margin on the
        // title and all others get 0.
        LayoutInflater.from(context).inflate(R.layout.community_header, this)

        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                if (FlipboardManager.instance.isSamsungFoldDevice) resources.getDimensionPixelOffset(R.dimen.community_header_title_top_margin) else 0

        val color = getContext().getColorCompat(R.color.community_header_metric_text)

        // Selected and unselected text get the same color, so a metric looks the same whether or
        // not it is selected.
        metricBar.selectedTextColor = color
        metricBar.unselectedTextColor = getContext().getColorCompat(R.color.community_header_metric_text)
    }

    fun bindSection(section: Section) {
        titleTextView.setTextAndVisibility(section.displayTitle)
        subtitleTextView.setTextAndVisibility(section.meta.authorDescription)
        // When imageUrl is null no image request is made, and the background view is left as it
        // was.
        section.imageUrl?.let { ImageManager.createBuilder(context).load(it).into(backgroundImageView) }

        // Only the first filtered group with a non-empty metrics list feeds the bar. If no group
        // has metrics, setMetrics is never called.
        section.getSidebarGroups()
                .observeOnComputation()
                // Keep only magazine groups that are shown in the sidebar and have items.
                .map { groups -> groups.filter { it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null } }
                .observeOnMainThread()
                .doOnNext { sidebarGroups ->
                    sidebarGroups.firstOrNull { it.metrics.isNullOrEmpty() == false }?.let { group ->
                        metricBar.setMetrics(group.metrics.orEmpty()) { false }
                    }
                }
                .subscribe()

        // Taps from logged-out users are ignored. A "contributors" tap opens the members sheet for
        // this section, and any other metric type does nothing.
        metricBar.setOnMetricClickListener { metricType ->
            if (FlipboardManager.instance.user.isNotLoggedIn) {
                return@setOnMetricClickListener
            }

            when (metricType) {
                "contributors" -> showMembersSheet(findActivity(), section, "layout")
            }
        }
    }
}
