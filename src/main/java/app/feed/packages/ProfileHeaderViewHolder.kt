/*
 * Shows a section's profile header and a bar of up to four metrics. bind shows a placeholder
 * metric at once, then subscribes to the section's sidebar groups. The first group with metrics
 * supplies the follower count to the header and the other metrics to the bar.
 */
package app.feed.packages

import app.R
import android.view.LayoutInflater
import android.view.ViewGroup
import app.events.AdSubscriber
import app.util.StringFormatter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.util.bindToView

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)), ActivePageRecyclerViewWrapper.ActiveViewHolder {
    private val headerView: ProfileHeaderView = itemView.findViewById(R.id.feed_header_profile_header)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_profile_metric_bar)

    init {
        // Both the followers link and the bar's metrics report a metric type string, "follower" in
        // the first case.
        headerView.onFollowersClickListener = { actionHandler.onMetricClicked("follower") }
        metricBar.onMetricClickListener = actionHandler::onMetricClicked
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        headerView.bindSection(section)

        // Set up metric bar
        metricBar.addMetric(Metric("placeholder", "", 0, "")) // Placeholder while real metrics are being loaded

        section.getSidebarGroups()
                .doOnNext { groups ->
                    groups.firstOrNull { it.metrics != null }
                            ?.metrics
                            ?.asSequence()
                            ?.filter {
                                // This filter has a side effect: the follower metric is kept out
                                // of the bar, but its value is formatted into the header's
                                // followers text.
                                val isFollowerMetric = "follower" == it.type
                                if (isFollowerMetric) {
                                    headerView.setFollowersCount(StringFormatter.format(itemView.resources.getString(R.string.followers), it.value))
                                }
                                !isFollowerMetric
                            }
                            ?.take(4)
                            ?.toList()
                            ?.apply {
                                metricBar.removeMetric("placeholder")
                                metricBar.setMetrics(this) { "articles" == it }
                                metricBar.selectedMetric = "articles"
                            }


                }
                .bindToView(itemView).subscribe(AdSubscriber()) // automatically managed lifecycle
    }
}
