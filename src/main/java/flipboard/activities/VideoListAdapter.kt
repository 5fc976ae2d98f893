/*
 * Backs the video list with one flat list of ListItem rows, where each row's VideoRowType picks
 * its view holder. setItems rebuilds the whole list and addVideo appends a single video. Binding a
 * row near the end asks the listener for more.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem

class VideoListAdapter(private val actionHandler: SectionVideoList.VideoItemListener) : RecyclerView.Adapter<ItemViewHolder>() {
    private val items = ArrayList<ListItem>()

    override fun getItemViewType(pos: Int): Int {
        // The enum ordinal is the view type, which onCreateViewHolder maps back through
        // VideoRowType.values().
        return items[pos].itemType.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, pos: Int) {
        viewHolder.bind(items[pos])
        // Ask for more videos once the list is within a few rows of its end.
        if (pos + 5 >= items.size - 1) {
            actionHandler.onRefresh()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val rowType = VideoRowType.values()[viewType]
        return when (rowType) {
            VideoRowType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
            VideoRowType.HEADER -> HeaderViewHolder(parent)
            VideoRowType.VIDEO_ITEM -> VideoItemViewHolder(parent, actionHandler)
            VideoRowType.NO_MORE_VIDEOS -> VideoViewHolder(parent)
        }
    }

    fun addVideo(videoUrlItem: VideoUrlItem<FeedItem>) {
        items.add(VideoListItem(videoUrlItem))
        notifyItemInserted(items.size - 1)
    }

    fun setItems(currentItem: FeedItem?, newItems: List<VideoUrlItem<FeedItem>>, headerText: String) {
        items.clear()
        if (currentItem != null) {
            // The current video row is skipped when there is no item or toVideoItem returns null.
            currentItem.toVideoItem(false)?.let { items.add(CurrentVideoItem(it)) }
        }
        items.add(TextItem(headerText))
        // An empty result still gets the header, followed by a single no-more-videos row.
        if (newItems.isEmpty()) {
            items.add(NoMoreVideosItem())
        } else {
            for (item in newItems) {
                items.add(VideoListItem(item))
            }
        }
        notifyDataSetChanged()
    }
}
