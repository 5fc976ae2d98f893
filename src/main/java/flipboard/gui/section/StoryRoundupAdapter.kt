/*
 * Lists roundup stories under a fixed header row. Position 0 uses the header layout, and every
 * later position shows items[position - 1] with its title and publisher. Tapping a story routes to
 * it through routeItem and logs the entry with the adapter position.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.usage.UsageLogger
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.findActivity

class StoryRoundupAdapter(context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // One extra slot for the header at position 0
    override fun getItemCount(): Int = items.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // Shift past the header: position 3 binds items[2].
            val itemIndex = position - 1
            val feedItem = items[itemIndex]
            holder.storyTitle.text = feedItem.strippedTitle
            val storyPublisher = feedItem.getAuthorSectionLink()?.title
            // A publisher title that points at the CDN is not shown; the derived publisher name is used instead
            holder.storyPublisher.text = if (!storyPublisher.isNullOrEmpty() && storyPublisher.contains("cdn.flipboard.com")) {
                ConfigProvider.getPublisherName(feedItem)
            } else {
                // If the author link title is null, the derived publisher name is used.
                storyPublisher ?: ConfigProvider.getPublisherName(feedItem)
            }
            // routeItem runs only when toValidItem gives a non-null item, but the usage log below
            // runs on every tap.
            holder.similarStoryView.setOnClickListener {
                val item = feedItem.toValidItem()
                if (item != null) {
                    val activity = holder.similarStoryView.findActivity()
                    // itemIndex + 1 is the bound position again, so the value sent is the
                    // same one the usage log gets below.
                    routeItem(item, this.section, 0, itemIndex + 1, activity, false, holder.similarStoryView, "story_roundup")
                }

                UsageLogger.logStoryRoundupEnter(section, feedItem, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) {
                LoadingViewHolder(parent)
            } else StoryViewHolder(parent)

    override fun getItemViewType(position: Int): Int {
        // Must match getItemCount's extra slot: only position 0 is the header type.
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.detail_story_similar, parent, false)) {
        val storyTitle: TextView by bindView(R.id.story_detail_similar_title)
        val storyPublisher: TextView by bindView(R.id.story_detail_similar_publisher)
        val similarStoryView: View by bindView(R.id.story_detail_similar_info)
    }

    class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.detail_story_similar_loading, parent, false))
}
