/*
 * Renders the community feed header with a background image, title, author description and a
 * metric bar built from the section's sidebar groups. Binding reads everything from the Section
 * and ignores the package item. Sidebar groups load asynchronously and are filtered off the main
 * thread by SidebarGroupFilter. The first group that has metrics then fills the metric bar on the
 * main thread. Metric taps are wired once in init and reach the ActionHandler only for the
 * "contributors" type and only for users that are not read-only.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.util.getColorCompat
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.setTextAndVisibility
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import io.reactivex.rxjava3.functions.Function
import flipboard.service.isReadOnly
import flipboard.service.backgroundImageUrl

internal class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : FeedItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.feed_header_community, parent, /* attachToRoot = */ false)), ActivePageRecyclerViewWrapper.ActiveViewHolder {

    private val backgroundImage: FLMediaView = itemView.findViewById(R.id.feed_header_community_background_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_community_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_community_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_community_metric_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Without a background image URL the view is reset, so a recycled holder does not keep the
        // previous section's image.
        section.backgroundImageUrl?.let {
            ImageManager.createBuilder(itemView.context)
                    .loadUrl(it)
                    .into(backgroundImage)
        } ?: backgroundImage.reset()
        titleView.text = section.displayTitle
        subtitleView.setTextAndVisibility(section.meta.authorDescription)

        // Filtering runs on the computation scheduler and the metric bar is set on the main
        // thread, where views must be touched. Each bind starts a new subscription, which is
        // handed to an AdSubscriber.
        section.getSidebarGroups().observeOnComputation()
                .map(SidebarGroupFilter)
                .observeOnMainThread()
                .doOnNext { sidebarGroups ->
                    sidebarGroups.firstOrNull {
                        !it.metrics.isNullOrEmpty()
                    }?.let {
                        // AlwaysFalseMetricPredicate is the second argument and answers false for
                        // every metric type.
                        metricBar.setMetrics(it.metrics.orEmpty(), AlwaysFalseMetricPredicate)
                    }
                }.subscribe(AdSubscriber())
    }

    /**
     * Keeps a group only if it has the magazine usage type, at least one render hint of type
     * "sidebar", and a non-null items list. The kept groups stay in their original order, so
     * firstOrNull in bind picks the earliest match.
     */
    private object SidebarGroupFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
        override fun apply(t: List<SidebarGroup>): List<SidebarGroup> = t.filter { sidebarGroup ->
            sidebarGroup.isMagazineUsageType &&
                    sidebarGroup.renderHints.any { it.type == "sidebar" } &&
                    sidebarGroup.items != null
        }
    }

    private object AlwaysFalseMetricPredicate : (String?) -> Boolean {
        override fun invoke(p1: String?): Boolean = false
    }

    init {
        with(metricBar) {
            // Selected and unselected text use the same color, so selection never changes how
            // metric text looks.
            selectedTextColor = itemView.context.getColorCompat(R.color.metric_bar_text)
            unselectedTextColor = itemView.context.getColorCompat(R.color.metric_bar_text)

            onMetricClickListener = { type ->
                if (!FlipboardManager.instance.user.isReadOnly) {
                    when (type) {
                        "contributors" -> actionHandler.onContributorsClicked()
                    }
                }
            }
        }
    }
}
