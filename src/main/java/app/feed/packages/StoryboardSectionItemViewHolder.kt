/*
 * Binds a storyboard card for either a StoryboardItem or a SponsoredStoryboardAdItem. bind first
 * records the content item and the group flag, which the card click listener set once in init
 * reads later. It then derives colors from the section tile image and fills the title,
 * description, author details, the action bar and, for brand-sponsored items, the sponsor header.
 * The action bar and attribution binder are created once per holder and rebound with each item.
 * Listeners and visibility that depend on the item are reset on every bind, because holders are
 * recycled across items.
 */
package app.feed.packages

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.UserLinkBuilder
import app.core.R
import app.util.getThemeColor
import app.util.isInDarkTheme
import app.util.setTextAndVisibility

/**
 * ViewHolder class for a Storyboard section item
 */
internal class StoryboardSectionItemViewHolder(parent: ViewGroup, section: Section,
                                               private val actionHandler: ActionHandler) :
    FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.storyboard_item, parent, false)) {

    /**
     * Assigned at the start of every bind; a card click before the first bind would throw on this
     * uninitialized property.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Always false for sponsored ad items; passed to toValidItem when the card is clicked.
     */
    private var inGroup = false

    private val tileView = itemView.findViewById<FLMediaView>(R.id.storyboard_item_image)
    private val titleView = itemView.findViewById<TextView>(R.id.storyboard_item_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.storyboard_item_description)
    private val sponsorHeader = itemView.findViewById<View>(R.id.storyboard_item_sponsor_header)
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImage = sponsorHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val presentedByView = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val openSponsorView = sponsorHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)
    private val typeIndicatorContainer = itemView.findViewById<View>(R.id.storyboard_item_type_indicator_container)
    private val itemTypeLabel = typeIndicatorContainer.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val publisherDetailContainer = itemView.findViewById<View>(R.id.storyboard_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedByView = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorNameView = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val contentBackground = itemView.findViewById<View>(R.id.storyboard_item_content_background)
    /**
     * Built once here and rebound with each item in bind.
     */
    private val itemActions: FeedItemActionBar = FeedItemActionBar(itemView, actionHandler, true, true)
    private val sponsoredActions: ItemAttributionBinder = ItemAttributionBinder(section, itemView, actionHandler, true, true)

    init {
        // If the content item cannot be turned into a valid item, the click does nothing.
        itemView.setOnClickListener { contentItem.toValidItem(inGroup)?.let { actionHandler.onItemClicked(it, itemView) } }
    }

    /**
     * The image argument only decides which logo variant is used; it is the package item's tile
     * image, not the content item's section tile that bindTileColors uses.
     */
    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context = itemView.context
        // This flag is true only when no tile image is given and the theme is light. In that case
        // the light-mode logo is used, and every other case uses the dark-mode logo.
        val useLightModeLogo = image == null && !context.isInDarkTheme
        // The logo URIs are turned into strings; a missing URI for the chosen mode hides the logo
        // view instead of falling back to the other mode.
        val fullSponsorImage = if (useLightModeLogo) item.sponsoredItemLogoImageUrlLightMode?.toString() else item.sponsoredItemLogoImageUrlDarkMode?.toString()

        if (fullSponsorImage != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.createBuilder(context).loadUrl(fullSponsorImage).fitCenter().intoImageView(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImageUrl = item.authorImage
        // With no author image the avatar is hidden; otherwise it is loaded circle-cropped, with
        // the default profile drawable as placeholder.
        if (authorImageUrl == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context).circleCrop().placeholder(R.drawable.ic_default_profile_36).load(authorImageUrl).into(publisherAvatar)
        }
    }

    private fun bindAuthorName(item: FeedItem) {
        val authorName = item.authorDisplayName

        // A null or blank name hides the whole publisher container, which also hides the avatar
        // inside it, whatever bindAuthorAvatar set.
        if (authorName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
            return
        }

        publisherDetailContainer.visibility = View.VISIBLE

        curatorNameView.setTextAndVisibility(authorName)
    }

    /**
     * The background is the tile image's color hint unless there is no hint or the render hints
     * ask for a neutral background. For example, a hint with prefersNeutralBackgroundColor false
     * gives that hint behind white text and a white sponsor-button tint, while no hint gives the
     * theme background, primary text and primary tint.
     */
    private fun bindTileColors(item: FeedItem, context: Context) {
        val sectionImage = item.section?.tileImage
        if (sectionImage != null) {
            ImageManager.createBuilder(context).load(sectionImage).into(tileView)
        } else {
            // Clears the image left by a previous item on this recycled view.
            tileView.reset()
        }

        val backgroundColor = if (sectionImage?.backgroundColorHint == null || item.getItemRenderHints()?.prefersNeutralBackgroundColor == true) {
            null
        } else {
            sectionImage.backgroundColorHint
        }

        val textColor = if (backgroundColor == null) context.getThemeColor(R.attr.primaryText) else Color.WHITE
        with(curatedByView) { setTextColor(textColor) }
        with(presentedByView) { setTextColor(textColor) }
        with(curatorNameView) { setTextColor(textColor) }
        with(descriptionView) { setTextColor(textColor) }
        with(sponsorBrandName) { setTextColor(textColor) }
        with(openSponsorView) {
            backgroundTintList = ColorStateList.valueOf(if (backgroundColor == null) context.getThemeColor(R.attr.primaryTint) else Color.WHITE)
        }
        with(contentBackground) { setBackgroundColor(backgroundColor ?: context.getThemeColor(R.attr.primaryBackground)) }
        with(sponsorHeader) { setBackgroundColor(backgroundColor ?: context.getThemeColor(R.attr.primaryBackground)) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        val tileImage: Image?
        when (packageItem) {
            is StoryboardItem -> {
                contentItem = packageItem.contentItem
                inGroup = packageItem.isInGroup
                tileImage = packageItem.tileImage
            }
            is SponsoredStoryboardAdItem -> {
                contentItem = packageItem.feedItem
                inGroup = false
                tileImage = packageItem.tileImage
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        // Bind the tile image
        bindTileColors(contentItem, context)
        titleView.text = contentItem.title

        // The description is only shown for items without a caption
        if (!contentItem.getCaptionText().isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.setTextAndVisibility(contentItem.description)
        }

        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)
        itemActions.bindItem(contentItem)
        itemTypeLabel.setTextAndVisibility(context.getText(R.string.storyboard_item_type_label))

        val authorLink = UserLinkBuilder.buildAuthorLink(contentItem)

        with(publisherDetailContainer) {
            // The listener is replaced on every bind so that it opens the current item's author
            // link.
            setOnClickListener { actionHandler.onLinkClicked(authorLink, "sectionLink") }
        }

        // Non-sponsored items hide the whole sponsor header; the attribution binder is still bound
        // in both branches, with true passed only for sponsored items.
        if (contentItem.isSponsoredByBrand) {
            sponsorBrandName.setTextAndVisibility(contentItem.sponsoredBy)
            presentedByView.setTextAndVisibility(context.getText(R.string.presented_by))

            bindSponsorLogo(tileImage, contentItem)

            val sponsorLink = contentItem.sponsorUrl
            if (sponsorLink.isNullOrBlank()) {
                openSponsorView.visibility = View.GONE
                // Clearing the listener and clickability stops a recycled header from opening a
                // previous item's sponsor URL.
                sponsorHeader.apply {
                    setOnClickListener(null)
                    isClickable = false
                }
            } else {
                openSponsorView.visibility = View.VISIBLE
                // Setting a listener makes the header clickable again after a bind that cleared
                // it.
                sponsorHeader.setOnClickListener { actionHandler.openUrl(sponsorLink) }
            }

            sponsorHeader.visibility = View.VISIBLE
            sponsoredActions.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            sponsoredActions.bind(contentItem, false)
        }
    }
}
