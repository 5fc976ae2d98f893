/*
 * Shows a carousel row as a nested horizontal RecyclerView. Its adapter reads the holder's shared
 * items list and sectionId. bind copies the CarouselItem's videos into items, refreshes the
 * adapter and stores sectionId. CarouselAdapter then builds one CarouselItemViewHolder per video
 * through createViewHolder, using the outer row's viewType for every position. Each item holder
 * fills its image, title, publisher, duration and optional avatar and date views. On click it
 * reports its video and the current sectionId to the event handler.
 */
package flipboard.tv

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.DimenRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.util.ImageManager
import flipboard.util.formatAge

internal class CarouselViewHolder(
        parent: ViewGroup,
        private val eventHandler: TvHomeView.EventHandler,
        private val viewType: TocRowType,
        recyclerView: RecyclerView = RecyclerView(parent.context)
) : ContentViewHolder(recyclerView) {

    private val adapter: CarouselViewHolder.CarouselAdapter = CarouselAdapter()
    /**
     * Shared by the adapter, the edge decoration and the item holders; bind changes its contents
     * in place and never reassigns it.
     */
    private val items: MutableList<VideoItem<FeedItem>> = ArrayList()
    /**
     * Read only when an item is clicked, so a click reports the section of the row that is bound
     * at that moment.
     */
    private lateinit var sectionId: String
    /**
     * Used as edge padding by the decoration below; resolved once on first use because viewType
     * never changes for this holder.
     */
    private val itemWidth: Int by lazy {
        val context = itemView.context
        context.resources.getDimensionPixelSize(when (viewType) {
            TocRowType.ITEM_CAROUSEL_LARGE -> DimenRes.home_carousel_large_spacing
            else -> DimenRes.home_carousel_small_spacing
        })
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        // add extra space before the first item and after the last item
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Position 0 gets left padding and the last index gets right padding. With a
                // single item both branches match 0, and the first wins, so only left padding
                // applies.
                when (parent.getChildAdapterPosition(view)) {
                    0 -> outRect.set(itemWidth, 0, 0, 0)
                    items.lastIndex -> outRect.set(0, 0, itemWidth, 0)
                }
            }
        })
    }

    override fun bind(item: ContentItem) {
        // Unconditional cast: any other ContentItem subtype throws ClassCastException.
        item as CarouselItem
        items.clear()
        items.addAll(item.items)
        // A full refresh, because the whole list is swapped each time a recycled row is rebound.
        adapter.notifyDataSetChanged()
        sectionId = item.sectionId
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            // viewType is the ordinal returned by getItemViewType, mapped back to the enum.
            val tocRowType = TocRowType.values()[viewType]

            when (tocRowType) {
                TocRowType.ITEM_CAROUSEL_LARGE, TocRowType.ITEM_CAROUSEL_SMALL -> {
                    return createViewHolder(tocRowType, parent)
                }
                else -> {
                    throw IllegalArgumentException("View type ($viewType) is not recognized!")
                }
            }
        }

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemViewType(position: Int): Int {
            // Every position uses the outer row's type, so all tiles in one carousel share one
            // layout.
            return viewType.ordinal
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Both layouts must contain the ids looked up in CarouselItemViewHolder; only the publisher
     * image and time views may be absent.
     */
    fun createViewHolder(viewType: TocRowType, parent: ViewGroup): CarouselItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(when (viewType) {
            TocRowType.ITEM_CAROUSEL_LARGE -> LayoutRes.home_item_carousel_large
            TocRowType.ITEM_CAROUSEL_SMALL -> LayoutRes.home_item_carousel_small
            else -> {
                throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }, parent, false)
        return CarouselItemViewHolder(view)
    }

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every bind and read by the click listener, so a click always carries the last
         * bound video.
         */
        private lateinit var videoItem: VideoItem<FeedItem>
        private val imageView: FLMediaView = itemView.findViewById(IdRes.home_item_carousel_image)
        private val titleView: TextView = itemView.findViewById(IdRes.home_item_carousel_title)
        private val durationView: TextView = itemView.findViewById(IdRes.home_item_carousel_duration)
        private val publisherView: TextView = itemView.findViewById(IdRes.home_item_carousel_publisher_title)
        /**
         * Nullable because a layout may omit these views; bind skips them when they are absent.
         */
        private val mediaView: FLMediaView? = itemView.findViewById(IdRes.home_item_carousel_publisher_image)
        private val dateView: TextView? = itemView.findViewById(IdRes.home_item_carousel_time)

        init {
            // Registered once per holder and not on each bind, since it reads videoItem and
            // sectionId at click time.
            itemView.setOnClickListener { eventHandler.onItemClicked(videoItem, sectionId, itemView) }
        }

        internal fun bind(item: VideoItem<FeedItem>) {
            videoItem = item
            val context = itemView.context
            ImageManager.createBuilder(context)
                    .load(item.image)
                    .into(imageView)
            titleView.text = item.title
            // A missing author link leaves the publisher text empty but still visible.
            publisherView.text = item.authorSectionLink?.title
            // formatElapsedTime takes seconds, so a duration of 125 gives a two-minute,
            // five-second string.
            val duration = item.duration?.toLong()
            val durationText = duration?.let { DateUtils.formatElapsedTime(it) }
            // isNullOrBlank covers both a null duration and an empty formatted string; hiding the
            // view also clears any value left from a recycled item.
            if (durationText.isNullOrBlank()) {
                durationView.visibility = View.GONE
            } else {
                durationView.visibility = View.VISIBLE
                durationView.text = durationText
            }

            mediaView?.also { view ->
                if (item.authorSectionLink?.image != null) {
                    view.visibility = View.VISIBLE
                    val context = itemView.context
                    ImageManager.createBuilder(context)
                            .circleCrop()
                            .load(item.authorSectionLink?.image)
                            .into(view)
                } else {
                    view.visibility = View.GONE
                }
            }

            // A null dateCreated passes null to setTextAndVisibility.
            dateView?.also { view ->
                view.setTextAndVisibility(videoItem.dateCreated?.let {
                    formatAge(it, itemView.context,
                            false)
                })
            }
        }
    }
}
