/*
 * Binds one article-style row in four sizes, from small to full page, for a MediaPackageItem.
 * Factory.create chooses the layout, and some views exist only in some layouts. Each bind first
 * feeds the shared helpers, then fills the media, an optionally numbered title, the excerpt, the
 * publisher avatar and a clickable byline. Clicks on the row, avatar and byline links go to the
 * ActionHandler.
 */
package app.feed.packages

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.model.AudioItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import app.res.R as AppResources
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility

/**
 * Built only through Factory.create, which picks the layout and derives isFullPage from the view
 * type.
 */
class GenericItemViewHolder private constructor(
    section: Section,
    view: View,
    private val isFullPage: Boolean,
    private val actionHandler: ActionHandler
) : FeedItemViewHolder(view) {

    /**
     * These lookups are nullable because not every layout contains these views, and later code
     * skips any view that is missing.
     */
    private val aspectRatioFrame = itemView.findViewById<FixedAspectRatioFrameLayout?>(AppResources.id.aspect_ratio_frame)
    private val divider = itemView.findViewById<View?>(AppResources.id.feed_item_divider)
    private val mediaGroup = itemView.findViewById<FLMediaViewGroup?>(AppResources.id.single_item_gallery_view)
    private val mediaView = itemView.findViewById<FLMediaView?>(AppResources.id.single_item_image)
    private val titleText = itemView.findViewById<TextView>(AppResources.id.feed_item_title)
    private val descriptionText = itemView.findViewById<TextView?>(AppResources.id.feed_item_description)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(AppResources.id.feed_item_publisher_avatar)
    private val publisherName = itemView.findViewById<TextView>(AppResources.id.feed_item_publisher_name)
    private val accentColor by bindColor(AppResources.color.brand_accent)
    private val fullPagePublisherColor = itemView.context.getColorCompat(AppResources.color.full_page_publisher_text)

    /**
     * The helpers are built once per holder against the same view and are rebound on every bind.
     */
    private val itemTextHelper = FeedItemActionBar(view, actionHandler, true, isFullPage)
    private val itemMediaHelper = ItemAttributionBinder(section, view, actionHandler, isFullPage)
    private val itemActionHelper = AudioPlaybackControls(view, actionHandler)

    /**
     * Set at the start of each bind; the click listeners in init read it, so a click before the
     * first bind would fail on the uninitialized property.
     */
    private lateinit var genericItem: MediaPackageItem

    init {
        view.setOnClickListener { actionHandler.onItemClicked(genericItem.item, view) }
        publisherAvatar.setOnClickListener {
            genericItem.authorSectionLink?.let { actionHandler.onLinkClicked(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as MediaPackageItem
        genericItem = packageItem
        itemTextHelper.bind(packageItem)
        val feedItem = genericItem.item.legacyItem
        itemMediaHelper.bind(feedItem, genericItem.isInGroup)
        itemActionHelper.bind(genericItem.item)

        // different media displays have different aspect ratios
        aspectRatioFrame?.aspectRatio = if (packageItem.item is AudioItem) 1.0f else 1.7778f

        val context = itemView.context
        // A layout with a single image view loads the first image, or null when there is none;
        // otherwise the images go to the gallery group.
        if (mediaView != null) {
            ImageManager.createBuilder(context)
                .load(packageItem.images?.firstOrNull())
                .into(mediaView)
        } else {
            val displayables = packageItem.images?.map { FLMediaViewGroup.Displayable.ValidImageDisplayable(it) }
            // With no images, the description gets 4 lines and the media frame and divider are
            // hidden; with any image, it is cut to 2 lines.
            if (displayables.isNullOrEmpty()) {
                descriptionText?.maxLines = 4
                aspectRatioFrame?.isVisible = false
                divider?.isVisible = false
            } else {
                descriptionText?.maxLines = 2
                aspectRatioFrame?.isVisible = true
                divider?.isVisible = true
                mediaGroup?.setDisplayables(displayables, null, null)
            }
        }

        // With an index, the title gets an accent-colored prefix: index 3 and title "News" give
        // "3. News", and the span covers the first 3 characters.
        val title: CharSequence = if (packageItem.index == null) {
            packageItem.title
        } else {
            SpannableStringBuilder().apply {
                val indexColorSpan = ForegroundColorSpan(accentColor)

                var spanStart = length
                append("${packageItem.index}. ")
                // INCLUSIVE_EXCLUSIVE excludes text appended at the span's end, so the title that
                // follows keeps its normal color.
                setSpan(indexColorSpan, spanStart, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(packageItem.title)
            }.let { SpannedString(it) }
        }
        titleText.text = title

        // Only the large variant shows the excerpt; every other type hides the description view.
        when (genericItem.getViewType()) {
            PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE -> descriptionText?.setTextAndVisibility(packageItem.excerpt)
            else -> descriptionText?.isVisible = false
        }

        // attributions
        val publisherImage = genericItem.authorSectionLink?.image
        // The publisher avatar appears only when the author link has an image and the attribution
        // binder reports no author of its own.
        if (publisherImage != null && !itemMediaHelper.hasAuthor()) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                .load(publisherImage)
                .placeholder(AppResources.drawable.circle_grey_placeholder)
                .circleCrop()
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        // The byline is built from the author link and name, with the item's price passed as the
        // related section name; a tapped link goes to the action handler.
        val spannedAuthor = FeedTextFormatter.buildSectionLinkText(
            context = context,
            linkType = genericItem.authorSectionLink,
            authorName = genericItem.authorName,
            relatedSectionName = feedItem.itemPrice,
            linkColor = if (isFullPage) fullPagePublisherColor else context.getThemeColor(AppResources.attr.status_bar_secondary),
            boldTypeface = FlipboardManager.instance.regularTypeface
        ) { actionHandler.onLinkClicked(it) }
        publisherName.text = spannedAuthor
        // High-quality items get a featured icon at the start of the publisher name; a resource id
        // of 0 clears it.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
            if (packageItem.isHighQuality) AppResources.drawable.ic_primary_featured_pro else 0,
            0,
            0,
            0
        )
    }

    companion object Factory {
        fun create(
            section: Section,
            viewType: PackageFeedAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): GenericItemViewHolder {
            // Medium and large share one layout and differ only in whether bind shows the excerpt;
            // any other view type throws IllegalArgumentException.
            val layoutRes = when (viewType) {
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_SMALL -> AppResources.layout.group_item_post_small_widget
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM -> AppResources.layout.group_item_post_medium_widget
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE -> AppResources.layout.group_item_post_medium_widget
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE -> AppResources.layout.group_item_post_detail_widget
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!")
            }

            val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            // isFullPage is true only for ITEM_POST_FULL_PAGE; it selects the fixed publisher
            // color and is passed to two of the helpers.
            return GenericItemViewHolder(section, view, viewType == PackageFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE, actionHandler)
        }
    }

}
