/*
 * Shows a titled, horizontally scrolling carousel of section-link tiles inside the feed. The outer
 * bind stores the hosting section and the item list, then notifies the adapter. The inner tile
 * holders read that shared list to size their tiles and read the section for the follow button.
 * Each tile observes commentary changes on its item only while it is attached to the window, and
 * refreshes its follower count when they arrive. Tile and button clicks go to actionHandler.
 */
package app.feed.packages

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.StringFormatter
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.toFormattedTopicTitle
import java.util.Locale

internal class FranchiseCarouselViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.franchise_carousel_gateway, parent, false)) {

    /**
     * Resolved on first use, which is the first getItemOffsets call during layout.
     */
    private val spacing by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_spacing)
    }

    private val adapter = CarouselAdapter()

    private val titleView: TextView = itemView.findViewById(R.id.franchise_carousel_title)

    private val descriptionView: TextView = itemView.findViewById(R.id.franchise_carousel_description)

    private val itemList: RecyclerView = itemView.findViewById(R.id.franchise_carousel_item_list)

    init {
        itemList.layoutManager = LinearLayoutManager(itemList.context, LinearLayoutManager.HORIZONTAL, false)
        itemList.adapter = adapter
        // Only the first tile gets left spacing, and every tile gets right spacing, so the gaps
        // stay even: with spacing 8, the first tile has 8 on each side and each later tile adds 8
        // after itself.
        itemList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = spacing
                }
                outRect.right = spacing
            }
        })
    }

    /**
     * Set by bind; tiles read its remoteId when they set up the follow button.
     */
    private lateinit var section: Section

    /**
     * Replaced as a whole on each bind; the adapter takes its count and its per-position items
     * from this list.
     */
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section
        // The cast assumes the package item is a FranchiseCarouselItem; any other item throws
        // ClassCastException.
        val franchiseCarouselItem = packageItem as FranchiseCarouselItem
        titleView.setTextAndVisibility(franchiseCarouselItem.title)
        descriptionView.setTextAndVisibility(franchiseCarouselItem.text)
        sectionLinkItems = packageItem.items
        // The whole list may have changed, so every visible tile is rebound.
        adapter.notifyDataSetChanged()
    }

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set in bind, which RecyclerView runs before the tile is attached, so the attach listener
         * can rely on it.
         */
        private lateinit var feedItem: ValidItem<FeedItem>

        private val tileImage: FLMediaView = itemView.findViewById(R.id.franchise_carousel_item_tile_image)

        private val typeIcon: ImageView = itemView.findViewById(R.id.franchise_carousel_item_type_indicator_image)

        private val typeLabel: TextView = itemView.findViewById(R.id.franchise_carousel_item_type)

        private val titleView: TextView = itemView.findViewById(R.id.franchise_carousel_item_title)

        private val avatarView: FLMediaView = itemView.findViewById(R.id.franchise_carousel_item_author_avatar)

        private val bylineView: TextView = itemView.findViewById(R.id.franchise_carousel_item_author_byline)

        private val metricView: TextView = itemView.findViewById(R.id.franchise_carousel_item_metric_text)

        private val followButton: FollowButton = itemView.findViewById(R.id.franchise_carousel_item_follow_button)

        private val viewButton: TextView = itemView.findViewById(R.id.franchise_carousel_item_view_button)

        init {
            // The observer is registered only while the tile is on screen, so a detached or
            // recycled tile does not receive commentary updates for an item it no longer shows.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    feedItem.legacyItem.addObserver(commentaryObserver)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    feedItem.legacyItem.removeObserver(commentaryObserver)
                }
            })
        }

        // Tiles are square when any profile or topic link is in the carousel.
        private fun updateTileLayout() {
            val tileWidth: Int
            val tileRatio: String

            val layoutParams = itemView.layoutParams
            // The test covers the whole list, not this tile, so every tile shares one shape: one
            // topic among magazines makes all tiles 1:1 at the square width, while a list of only
            // magazines and bundles gives 4:5.
            if (sectionLinkItems.any { (it is SectionLinkItem<*>) && (it.feedType == "profile" || it.feedType == "topic") }) {
                tileWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_tile_metric_width_square)
                tileRatio = "1:1"
            } else {
                tileWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_tile_metric_width)
                tileRatio = "4:5"
            }
            // Changes the existing params object in place rather than assigning a new one.
            layoutParams.width = tileWidth
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = tileRatio
        }

        /**
         * Skips bundles, whose metric view shows an article count instead, and skips a null feed
         * type. The cast holds because bind assigns feedItem only for SectionLinkItem.
         */
        private fun bindFollowerMetric(item: CommentaryResult.Item) {
            val feedType = (feedItem as SectionLinkItem<*>).feedType
            if (feedType != null && feedType != "bundle") {
                // When the commentary has no profile metrics, the metric view is hidden.
                val text = item.profileMetrics?.firstOrNull { it.type == "follower" }
                    ?.let { SectionMetricFormatter.formatMetric(itemView.context, it) }
                metricView.setTextAndVisibility(text)
            }
        }

        /**
         * Fires when the observed item's commentary changes and recomputes only the follower
         * metric.
         */
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                bindFollowerMetric(item.commentary)
            }
        }

        /**
         * Items that are not SectionLinkItem are ignored, so the tile keeps whatever it showed
         * before.
         */
        fun bind(item: ValidItem<FeedItem>) {
            if (item is SectionLinkItem<*>) {
                // When an attached tile is rebound to a new item, the observer moves from the old
                // item to the new one. A detached tile gets its observer from the attach listener
                // later, and on the first bind there is no old item yet.
                if (this::feedItem.isInitialized && itemView.isAttachedToWindow) {
                    feedItem.legacyItem.removeObserver(commentaryObserver)
                    item.legacyItem.addObserver(commentaryObserver)
                }
                feedItem = item
                val feedType = (item as SectionLinkItem<FeedItem>).feedType
                ImageManager.createBuilder(itemView.context)
                    .load(item.image)
                    .into(tileImage)

                tileImage.setOnClickListener {
                    // Reads feedItem when the click happens, so it reports the item currently
                    // bound, not the one bound when the listener was set.
                    actionHandler.onItemClicked(feedItem, itemView)
                }

                updateTileLayout()

                when (feedType) {
                    "bundle" -> {
                        // For example, a section item count of 12 gives 12 followed by the
                        // articles string, lowercased in the default locale. A null section or
                        // count hides the metric view.
                        val childItemCount =
                            item.legacyItem.section?.itemCount?.let { count ->
                                StringFormatter.format(
                                    "%s %s",
                                    count,
                                    itemView.context.getString(R.string.articles).lowercase(Locale.getDefault())
                                )
                            }
                        metricView.setTextAndVisibility(childItemCount)
                    }
                }

                feedType?.let {
                    // Unknown feed types hide the label; only magazine and bundle show the type
                    // icon.
                    typeLabel.setTextAndVisibility(when (it) {
                        "bundle" -> itemView.context.getText(R.string.reading_list)
                        "profile" -> itemView.context.getText(R.string.source_filter_profiles)
                        "magazine" -> itemView.context.getText(R.string.source_filter_magazines)
                        "topic" -> itemView.context.getText(R.string.source_filter_topics)
                        else -> null
                    })
                    typeIcon.visibility = when (it) {
                        "magazine",
                        "bundle" -> View.VISIBLE
                        else -> View.GONE
                    }
                }

                val title = if (feedType == "topic") {
                    // A null title becomes empty before topic formatting, so topic tiles pass on a
                    // string rather than null.
                    item.title.orEmpty().toFormattedTopicTitle()
                } else {
                    item.title
                }
                titleView.setTextAndVisibility(title)

                // Sets the initial follower count from the current commentary; later changes
                // arrive through commentaryObserver.
                bindFollowerMetric(item.legacyItem.commentary)

                val authorImage = item.authorImage
                if (authorImage != null) {
                    avatarView.visibility = View.VISIBLE
                    ImageManager.createBuilder(itemView.context)
                        .circle()
                        .load(authorImage)
                        .into(avatarView)
                } else {
                    avatarView.visibility = View.GONE
                }

                val byline = item.authorDisplayName?.let { author ->
                    StringFormatter.format(
                        itemView.context.getString(R.string.by_author),
                        author
                    )
                }
                // Profiles show the item's description in place of the "by author" byline.
                bylineView.setTextAndVisibility(when (feedType) {
                    "profile" -> item.legacyItem.description
                    else -> byline
                })

                // Bundles get a view button that opens their link instead of a follow button.
                if (feedType == "bundle") {
                    followButton.visibility = View.GONE
                    viewButton.visibility = View.VISIBLE
                    viewButton.setOnClickListener {
                        actionHandler.onLinkClicked(item.sectionLink)
                    }
                } else {
                    viewButton.visibility = View.GONE

                    // The follow button appears only if the item's section has a remote id and
                    // getOrCreateSection returns a section; in every other case it is hidden.
                    item.legacyItem.section?.let {
                        it.remoteid?.let { sectionId ->
                            FlipboardManager.instance.user.getOrCreateSection(
                                sectionId,
                                item.legacyItem.type,
                                item.legacyItem.title,
                                item.service,
                                item.legacyItem.getImageUrl(),
                                false
                            )
                        }
                    }?.let {

                        followButton.visibility = View.VISIBLE
                        followButton.from = "ngl_carousel"
                        // Uses the remote id of the section hosting the carousel, not the id of
                        // the linked section.
                        followButton.setFeedId(section.remoteId)
                        followButton.setSection(it)
                        followButton.setFollowingAlignment(true)
                    } ?: run {
                        followButton.visibility = View.GONE
                    }
                }
            }
        }
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {
        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            // Binds by position from the list that the outer bind stored last.
            holder.bind(sectionLinkItems[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.franchise_carousel_item_view, parent, false)
            return CarouselItemViewHolder(view)
        }

        override fun getItemCount() = sectionLinkItems.size
    }
}
