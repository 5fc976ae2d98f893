/*
 * Drives a RecyclerView of search results. Each ListResultItem's type number picks a row holder,
 * and row taps go back to the screen through the lambdas passed to the constructor. The adapter
 * owns one list: setItems swaps it whole, while addItems and replaceItemAt build a new list from
 * the old one and report only the rows that changed, so other rows keep their place.
 * onCreateViewHolder picks a holder from the type number and onBindViewHolder casts the item to
 * the class that holder expects, so an item's type and its class must agree. Story rows call
 * reachEndOfList when the last row is bound.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.findActivity
import app.R
import app.util.ColorUtils
import app.util.StringFormatter
import app.util.getThemeColor
import app.util.setTextAndVisibility
import java.util.Locale

/**
 * seeMoreSearch gets a section's category, its moreResult and the row's adapter position.
 * seeMoreSocial gets the moreResult and the position. onItemClicked gets the adapter position and
 * the SearchResultItem inside the tapped row. reachEndOfList takes no arguments and runs once the
 * last story row has been bound.
 */
class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty and is never changed in place; every edit assigns a new list, so a list handed
     * out earlier keeps its old contents.
     */
    private var items = emptyList<ListResultItem>()

    fun addItems(addedItems: List<ListResultItem>): List<ListResultItem> {
        // This is read before the list is reassigned, so it is the index where the first new row
        // lands. With 5 rows and 3 added, rows 5 to 7 are reported as inserted.
        val nextItemIndex = itemCount
        items = mutableListOf<ListResultItem>().apply {
            addAll(items)
            addAll(addedItems)
        }
        // An empty addedItems reports an insert of zero rows at the end.
        notifyItemRangeInserted(nextItemIndex, addedItems.size)
        return items
    }

    /**
     * Replaces the item at the given [index] with [moreItems].
     */
    fun replaceItemAt(moreItems: List<ListResultItem>, index: Int): List<ListResultItem> {
        // Inside apply, items and itemCount still refer to the old list, because the assignment
        // happens only after the block returns. Example: 6 rows, index 2, 3 new items. take(2)
        // keeps rows 0 and 1, the 3 new items follow, and takeLast(6 - 3) keeps old rows 3 to 5,
        // for 8 rows in all. index must be in 0 until itemCount, because take and takeLast throw
        // on a negative count.
        items = mutableListOf<ListResultItem>().apply {
            addAll(items.take(index))
            addAll(moreItems)
            addAll(items.takeLast(itemCount - (index + 1)))
        }
        // The one old row at index is reported removed, then moreItems.size rows are reported
        // inserted at the same spot. An empty moreItems leaves only the removal.
        notifyItemRemoved(index)
        notifyItemRangeInserted(index, moreItems.size)
        return items
    }

    /**
     * Keeps the caller's list object as it is, and redraws every row because no range is known.
     */
    fun setItems(resultItems: List<ListResultItem>) {
        items = resultItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * This number is matched in onCreateViewHolder, so it decides which holder class the row gets.
     */
    override fun getItemViewType(position: Int) = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The loading, divider and empty holders have no bind and fall through, so they show their
        // inflated layout as is. A holder whose item has a different class fails the cast with
        // ClassCastException.
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as SearchHeaderItem)
            is MoreViewHolder -> holder.bind(item as SearchSectionItem, position)
            is MoreNavigateViewHolder -> holder.bind(item as SearchCategoryItem)
            is TopicTagViewHolder -> holder.bind(item as TopicTagResultItem, position)
            is MagazineViewHolder -> holder.bind(item as SearchFirstItem, position)
            is StoryViewHolder -> holder.bind(item as StoryResultItem, position)
            is GeneralViewHolder -> holder.bind(item as SearchHitItem, position)
        }
    }

    /**
     * The numbers here must match the viewType of each item type. Any number not listed, including
     * 2 and 7, gets a general row, and onBindViewHolder then casts the item to SearchHitItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TopicTagViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            10 -> EmptyViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            9 -> StoryViewHolder(parent)
            3 -> MoreViewHolder(parent)
            4 -> MoreNavigateViewHolder(parent)
            6 -> DividerViewHolder(parent)
            5 -> HeaderViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_header_title)
        private val separatorView = itemView.findViewById<View>(R.id.search_result_header_separator)
        fun bind(headerItem: SearchHeaderItem) {
            // The title is uppercased with the device's default locale. The separator shows only
            // while the header is expanded.
            titleView.text = headerItem.title.uppercase(Locale.getDefault())
            separatorView.visibility = if (headerItem.expanded) View.VISIBLE else View.GONE
        }
    }

    /**
     * The click reads the item saved by the last bind and the holder's current adapter position,
     * so a recycled holder always acts for the row it is showing now.
     */
    private inner class MoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)
        private var moreItem: SearchSectionItem? = null
        private var position: Int = 0
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                moreItem?.let { moreItem ->
                    if (moreItem.pinned) {
                        seeMoreSocial(moreItem.moreResult, position)
                        moreItem.footer?.let { footer -> onSocialMoreItemClicked(footer) }
                    } else {
                        seeMoreSearch(moreItem.category, moreItem.moreResult, position)
                    }
                }
            }
        }

        fun bind(moreItem: SearchSectionItem, position: Int) {
            this.moreItem = moreItem
            this.position = position
            // Pinned rows show the title unchanged. Others put the title into the see-more format
            // string.
            textView.text = if(moreItem.pinned) {
                moreItem.title
            } else {
                StringFormatter.format(itemView.context.resources.getString(R.string.search_see_more_format), moreItem.title)
            }
        }
    }

    private inner class MoreNavigateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)
        private var navigateItem: SearchCategoryItem? = null
        init {
            // The tap passes only the bound item's category, with no row position.
            itemView.setOnClickListener { navigateItem?.let { moreItem -> seeMoreNavigate(moreItem.category) } }
        }

        fun bind(moreItem: SearchCategoryItem) {
            navigateItem = moreItem
            textView.text = StringFormatter.format(itemView.context.resources.getString(R.string.search_see_more_format), moreItem.title)
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading, parent, false)) {
        init {
            val busyView = itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner)
            // The spinner is tinted and shown once, when the holder is created. There is no bind,
            // so every loading row looks the same.
            busyView.indeterminateDrawable.colorFilter = ColorUtils.resolveColorFilter(parent.context, R.color.search_loading_indicator)
            busyView.visibility = View.VISIBLE
        }
    }

    /**
     * Has no bind, so it shows only its static layout.
     */
    private class DividerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_divider, parent, false))

    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_tag_item, parent, false)) {

        private val topicTagView = itemView.findViewById<TopicTagView>(R.id.search_result_topic_tag)
        private var item: SearchResultItem? = null
        private var position: Int = 0
        init {
            itemView.setOnClickListener {
                // Passes the holder's current adapter position and the SearchResultItem inside the
                // bound wrapper, not the wrapper itself.
                item?.let { onItemClicked(adapterPosition, it) }
            }
        }

        fun bind(topicTagItem: TopicTagResultItem, position: Int) {
            item = topicTagItem.searchResultItem
            this.position = position
            topicTagView.setTopicText(topicTagItem.searchResultItem.title)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {

        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_magazine_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_magazine_title_text)
        private val authorView = itemView.findViewById<TextView>(R.id.search_result_magazine_author_text)
        private val metricsView = itemView.findViewById<TextView>(R.id.search_result_magazine_metrics_text)
        private var item: SearchResultItem? = null
        private var position: Int = 0
        init {
            itemView.setOnClickListener {
                item?.let { onItemClicked(adapterPosition, it) }
            }
        }

        fun bind(magazineItem: SearchFirstItem, position: Int) {
            item = magazineItem.searchResultItem
            this.position = position
            // The placeholder shows while the magazine image loads from imageURL.
            ImageManager.createBuilder(itemView.context)
                    .placeholder(R.drawable.magazine_placeholder)
                    .setFallbackUrl(magazineItem.searchResultItem.imageURL)
                    .display(imageView)
            titleView.text = magazineItem.searchResultItem.title
            // An empty author string becomes null, just like a missing one, so both reach
            // setTextAndVisibility the same way. Only a non-empty name is put into the author
            // format string.
            val author = magazineItem.searchResultItem.magazineAuthor?.takeIf { it.isNotEmpty() }?.let {
                StringFormatter.format(itemView.context.getString(R.string.search_magazine_author_format), it)
            }
            authorView.setTextAndVisibility(author)
            metricsView.setTextAndVisibility(magazineItem.searchResultItem.metricsDisplay)
        }
    }

    private inner class GeneralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_general_image_view)
        private val titleView = itemView.findViewById<UsernameTextView>(R.id.search_result_general_title_text)
        private val subtitleView = itemView.findViewById<TextView>(R.id.search_result_general_subtitle_text)
        private var generalItem: SearchHitItem? = null
        private var position: Int = 0
        init {
            itemView.setOnClickListener {
                generalItem?.let { onItemClicked(adapterPosition, it.searchResultItem) }
            }
        }

        fun bind(generalItem: SearchHitItem, position: Int) {
            this.generalItem = generalItem
            this.position = position
            val item = generalItem.searchResultItem
            // Favicons and normal images use different size dimensions, so the image view's size
            // depends on the item.
            val iconResId = if (item.isFavicon) {
                R.dimen.search_result_favicon_size
            } else {
                R.dimen.search_result_image_size
            }
            val imageSize = itemView.context.resources.getDimensionPixelSize(iconResId)
            // The size is set on every bind, so a recycled holder does not keep the size of the
            // row it showed before.
            imageView.layoutParams = imageView.layoutParams.apply {
                width = imageSize
                height = imageSize
            }
            // Without a URL the placeholder is set directly, so a recycled row does not show the
            // previous row's image.
            if (item.imageURL != null) {
                ImageManager.createBuilder(itemView.context)
                        .circleCrop()
                        .placeholder(R.drawable.search_result_placeholder)
                        .setFallbackUrl(item.imageURL)
                        .display(imageView)
            } else {
                imageView.setImageResource(R.drawable.search_result_placeholder)
            }
            titleView.text = item.title
            // The verified badge type comes from the same search result as the title.
            titleView.setVerifiedType(item.verifiedType)
            subtitleView.setTextAndVisibility(item.description)
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {

        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_story_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_story_title_text)
        private val attributionView = itemView.findViewById<TextView>(R.id.search_result_story_attribution_text)
        /**
         * Both fields are filled by bind. Until then a tap does nothing, because the click needs
         * both values.
         */
        private var storyItem: PostItem<FeedItem>? = null
        private var section: Section? = null

        init {
            // The tap opens the story through SectionItemNavigator, passing the bound section,
            // this row's view and the label "main_search".
            itemView.setOnClickListener {
                storyItem?.let { item ->
                    section?.let { section ->
                        SectionItemNavigator.routeItem(item, section, 0, null, itemView.findActivity(), false, itemView, "main_search", false)
                    }
                }
            }
        }

        fun bind(resultItem: StoryResultItem, position: Int) {
            section = resultItem.section
            val item = resultItem.postItem
            titleView.text = item.title
            // A story with no images gets the placeholder, so a recycled view does not keep the
            // previous row's image.
            val image = item.images?.firstOrNull()
            if (image != null) {
                ImageManager.createBuilder(itemView.context).setValidImage(image).display(imageView)
            } else {
                imageView.setImageResource(R.drawable.search_result_placeholder)
            }
            // This is set before buildAttribution, which reads storyItem?.legacyItem for the
            // attribution text.
            storyItem = item
            val metricsColor = itemView.context.getThemeColor(R.attr.metricsTextColor)
            // The attribution is built with the theme's metricsTextColor and the bound section.
            val metrics = SectionMetricFormatter.buildAttribution(itemView.context, section, storyItem?.legacyItem, metricsColor, true, false, false)
            attributionView.setTextAndVisibility(metrics)
            // Loading the last story asks for the next page
            if (position == items.size - 1) {
                // post runs the callback after the current bind and layout pass, because
                // RecyclerView forbids adapter changes while it is computing a layout. It runs on
                // every bind of the last row, rebinds included. With 20 rows, binding position 19
                // triggers it.
                itemView.post {
                    reachEndOfList()
                }
            }
        }
    }

    /**
     * Shown for the empty-results type, 10. It has no bind, so its layout never changes.
     */
    private class EmptyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_no_results, parent, false))
}
