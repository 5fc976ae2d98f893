/*
 * Binds a TopicHeaderItem into the topic feed header, which has a subsection bar, the topic title
 * and a live follower count. Each bind uses the item's own section when it has one, otherwise the
 * section passed in. Each bind also starts a new metric subscription bound to the item view.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.setTextAndVisibility
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionMetricFormatter
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.SectionSpacePresenter.ParcelHolder
import flipboard.util.toFormattedTopicTitle
import flipboard.util.bindToView

class TopicHeaderViewHolder(parent: ViewGroup,
                            private val parcelHolder: ParcelHolder?,
                            private val actionHandler: ActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)),
        ActivePageRecyclerViewWrapper.ActiveViewHolder {

    private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
    private val followersView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)
    private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if the adapter passes any other item type.
        packageItem as TopicHeaderItem
        // bind topics into subsection bar
        val links = packageItem.sectionLinks
        // A null or empty link list hides the bar entirely instead of leaving it blank.
        if (!links.isNullOrEmpty()) {
            subsectionsBar.visibility = View.VISIBLE
            // The current section's remote id is handed to the bar along with the links, and taps
            // on a subsection go to the action handler.
            subsectionsBar.bindSubsections(links, section.remoteId, parcelHolder) {
                actionHandler.onClickSubsection(it)
            }
        } else {
            subsectionsBar.visibility = View.GONE
        }
        // bind topic title and followers count
        val sec = packageItem.section ?: section
        titleView.text = sec.displayTitle?.let { it.toFormattedTopicTitle() }
        // Each follower metric emission is formatted for display. A null value becomes an empty
        // string, and the text is set only after switching to the main thread.
        sec.observeMetric("follower")
                .map { it.value?.let { metric -> SectionMetricFormatter.formatMetric(itemView.context, metric) } ?: "" }
                .observeOnMainThread()
                .doOnNext { followersView.setTextAndVisibility(it) }
                .bindToView(itemView)
                .subscribe(AdSubscriber())
    }
}
