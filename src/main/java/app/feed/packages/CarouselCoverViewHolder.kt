/*
 * Renders a carousel package as one large card beside two small cards in a feed row, and sends
 * taps on those cards to the ActionHandler. The constructor inflates the layout, looks up each
 * child view once and attaches click listeners that read the current card from lateinit fields.
 * bind() then fills those fields and views from a CarouselCoverItem. A tap before the first bind
 * would read an uninitialized lateinit property. bindDetails is shared by the large and small
 * cards to show or hide the storyboard labels.
 */
package app.feed.packages

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import app.R
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.service.shouldShowSection

/**
 * section is used only in init to set up the section actions button and is not kept, so a later
 * bind with another section does not change that button.
 */
class CarouselCoverViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: ActionHandler
) : FeedItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.carousel_cover, parent, false)
) {
    private val sectionActionsButton: ImageView = itemView.findViewById(R.id.carousel_cover_section_actions)

    private val mainItemView: View = itemView.findViewById(R.id.carousel_cover_main_item)
    private val mainImage: FLMediaView = itemView.findViewById(R.id.carousel_cover_main_image)
    private val videoIcon: View = itemView.findViewById(R.id.carousel_cover_main_video_icon)
    private val playbackDuration: TextView = itemView.findViewById(R.id.carousel_cover_main_playback_duration)
    private val mainTitle: TextView = itemView.findViewById(R.id.carousel_cover_main_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.carousel_cover_main_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.carousel_cover_main_publisher_name)
    private val overflowButton: View = itemView.findViewById(R.id.carousel_cover_main_overflow)
    private val detailContainer: View = itemView.findViewById(R.id.carousel_cover_main_storyboard_detail_container)
    /**
     * The lookup is scoped to detailContainer because each small item holds a view with the same
     * carousel_item_type id, and findViewById on itemView could return one of those instead.
     */
    private val itemTypeText: TextView = detailContainer.findViewById(R.id.carousel_item_type)
    private val curatedByView: View = itemView.findViewById(R.id.carousel_cover_main_curated_by)

    private val leftItem = SmallItemHolder(itemView.findViewById(R.id.carousel_cover_left_item))
    private val rightItem = SmallItemHolder(itemView.findViewById(R.id.carousel_cover_right_item))

    /**
     * Set by bind and read by the click listeners in init, so taps always act on the most recently
     * bound main card.
     */
    private lateinit var mainItem: FeedItemCard

    init {
        if (section.isBoard
            || section.meta.dynamicFeed
            || FlipboardManager.instance.user.shouldShowSection(section)
        ) {
            sectionActionsButton.visibility = View.VISIBLE
            // A root board gets the section icon, not the board icon: isBoard true with
            // isRootBoard true gives section_actions_icon.
            sectionActionsButton.setImageResource(if (section.isBoard && !section.isRootBoard)
                R.drawable.board_actions_icon
            else
                R.drawable.section_actions_icon)
            sectionActionsButton.setOnClickListener { actionHandler.onOverflowClicked(it) }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        mainItemView.setOnClickListener {
            actionHandler.onItemClicked(mainItem.item, itemView)
        }

        publisherAvatar.setOnClickListener {
            // The tap does nothing when authorLink is null, even if a storyboard authorImage made
            // the avatar visible.
            mainItem.authorLink?.let { authorLink ->
                actionHandler.onLinkClicked(authorLink)
            }
        }

        overflowButton.setOnClickListener {
            actionHandler.onOverflowMenu(mainItem.item.legacyItem, it, itemView, true, true)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Unchecked cast: binding any other PackageItem type throws ClassCastException.
        val carouselData = packageItem as CarouselCoverItem
        // Expects at least three cards: index 0 is the large main item, 1 and 2 the small side
        // items. Fewer cards throw IndexOutOfBoundsException.
        mainItem = carouselData.cards[0]
        val leftCard = carouselData.cards[1]
        val rightCard = carouselData.cards[2]

        val context = itemView.context
        ImageManager.createBuilder(context).load(mainItem.image).into(mainImage)

        // Both branches set visibility, so a recycled holder does not keep the icon from an
        // earlier video card.
        videoIcon.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE
        playbackDuration.setTextAndVisibility(mainItem.duration)

        mainTitle.setTextAndVisibility(mainItem.title)

        // Storyboard cards take the avatar from authorImage and other cards from authorLink's
        // image. A null result hides the avatar below.
        val publisherImage = if (mainItem.isStoryboard)
            mainItem.authorImage
        else
            mainItem.authorLink?.image

        if (publisherImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                .load(publisherImage)
                .placeholder(R.drawable.avatar_placeholder)
                .centerCrop()
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        publisherName.text = mainItem.authorName
        // A resource id of 0 means no drawable, so a card that is not high quality clears a badge
        // left by an earlier bind.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
            if (mainItem.isHighQuality) R.drawable.high_quality_badge else 0,
            0,
            0,
            0
        )

        leftItem.bind(leftCard)
        rightItem.bind(rightCard)

        // null storyboardImage: the main card has no separate storyboard image view, so
        // bindDetails only toggles its labels.
        bindDetails(mainItem, detailContainer, curatedByView, null, itemTypeText)
    }

    /**
     * inner so the holder can reach the outer actionHandler and bindDetails.
     */
    private inner class SmallItemHolder(val itemView: View) {
        private val image: FLMediaView = itemView.findViewById(R.id.carousel_small_item_image)
        private val videoIcon: View = itemView.findViewById(R.id.carousel_small_item_video_icon)
        private val duration: TextView = itemView.findViewById(R.id.carousel_small_item_playback_duration)
        private val title: TextView = itemView.findViewById(R.id.carousel_small_item_title)
        private val publisherName: TextView = itemView.findViewById(R.id.carousel_small_item_publisher_name)
        private val overflowButton: View = itemView.findViewById(R.id.carousel_small_item_overflow)

        private val curatedByView: View = itemView.findViewById(R.id.carousel_small_item_curated_by)
        private val itemTypeDetail: View = itemView.findViewById(R.id.carousel_small_item_item_type_detail)
        private val itemTypeText: TextView = itemTypeDetail.findViewById(R.id.carousel_item_type)
        private val storyboardImage: FLMediaView = itemView.findViewById(R.id.carousel_small_item_storyboard_image)

        private lateinit var item: FeedItemCard

        init {
            // Unlike the main card, which passes the whole row, a small card passes its own view
            // as the clicked view.
            itemView.setOnClickListener { actionHandler.onItemClicked(item.item, it) }
            overflowButton.setOnClickListener {
                actionHandler.onOverflowMenu(item.item.legacyItem, it, itemView, true, true)
            }
        }

        fun bind(item: FeedItemCard) {
            this.item = item
            val context = itemView.context

            title.text = item.title

            // The thumbnail is shown only for non-storyboard cards with an image. A storyboard
            // card's image goes to storyboardImage in bindDetails instead. Without a thumbnail the
            // title may use 6 lines instead of 3.
            if (item.image != null && item.isStoryboard.not()) {
                image.visibility = View.VISIBLE
                videoIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                duration.setTextAndVisibility(item.duration)

                title.maxLines = 3

                ImageManager.createBuilder(context).load(item.image).into(image)
            } else {
                image.visibility = View.GONE
                videoIcon.visibility = View.GONE
                duration.visibility = View.GONE

                title.maxLines = 6
            }

            // setTextAppearance can reset the text color from the style, so setTextColor comes
            // after it. Storyboard cards use white and others use the theme's textPrimary.
            if (item.isStoryboard) {
                TextViewCompat.setTextAppearance(title, R.style.carousel_small_item_title_storyboard)
                title.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherName, R.style.carousel_small_item_publisher_storyboard)
                publisherName.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(title, R.style.carousel_small_item_title)
                title.setTextColor(context.getThemeColor(R.attr.textPrimary))
                TextViewCompat.setTextAppearance(publisherName, R.style.carousel_small_item_publisher)
                publisherName.setTextColor(context.getThemeColor(R.attr.textPrimary))
            }

            publisherName.text = item.authorName
            publisherName.setCompoundDrawablesWithIntrinsicBounds(
                if (item.isHighQuality) R.drawable.high_quality_badge else 0, 0, 0, 0)

            // The small card passes its own storyboardImage, so a storyboard card shows its image
            // there rather than in the hidden thumbnail.
            bindDetails(item, itemTypeDetail, curatedByView, storyboardImage, itemTypeText)
        }
    }

    /**
     * Shows the storyboard indicator, the curated-by view and the optional storyboard image for
     * storyboard cards, and hides them for all other cards. Every view's visibility is set in both
     * cases so recycled rows are reset.
     */
    fun bindDetails(item: FeedItemCard, detailView: View, curatedByView: View,
                    storyboardImage: FLMediaView?, indicatorTextView: TextView) {
        val context = detailView.context

        if (item.isStoryboard) {
            detailView.visibility = View.VISIBLE
            // The indicator text is set only for storyboards. In the other case the whole detail
            // view is hidden, so its old text is never seen.
            indicatorTextView.text = context.getText(R.string.storyboard_indicator)
            curatedByView.visibility = View.VISIBLE
            storyboardImage?.let {
                it.visibility = View.VISIBLE
                // The storyboard image loads the card's main image into the storyboard view.
                ImageManager.createBuilder(context).load(item.image).into(it)
            }
        } else {
            storyboardImage?.let {
                // isVisible = false sets the view to GONE, matching the other hidden views.
                it.isVisible = false
            }

            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }
}
