/*
 * Inflates the storyboard layout into this ConstraintLayout and binds a feed item to the title,
 * description, tile image, author row, action bar and sponsor header. Everything shown comes from
 * the item's refersTo, or the item itself when there is none. Colors follow the tile image's
 * background color hint unless the render hints prefer a neutral background; without a usable
 * hint, theme colors are applied. The sponsor header appears only for brand-sponsored content and
 * opens the sponsor URL either in an external app or in the in-app browser. bindItem must run
 * before getItem or setActive, because both read lateinit fields that it sets.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.AppResources
import app.storage.AdSessionListener
import app.util.getThemeColor
import app.util.isInDarkTheme
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.NavigationUtil
import flipboard.util.UserLinkBuilder
import flipboard.util.findActivity

/**
 * Section item that shows a storyboard, with an optional sponsor header.
 */
internal class StoryboardItemView(context: Context) : ConstraintLayout(context), SectionItem, AdSessionListener {
    private val storyboardItemLayout: View = LayoutInflater.from(context).inflate(AppResources.LayoutRes.storyboardItem, this)
    private val itemImage: FLMediaView = findViewById(AppResources.IdRes.storyboardItemImage)
    private val titleView: TextView = findViewById(AppResources.IdRes.storyboardItemTitle)
    private val descriptionView: TextView = findViewById(AppResources.IdRes.storyboardItemDescription)

    private val sponsoredHeader: View = storyboardItemLayout.findViewById(AppResources.IdRes.sponsoredStoryboardHeader)
    private val sponsorBrandName: TextView = sponsoredHeader.findViewById(AppResources.IdRes.gatewayHeaderBrandName)
    private val sponsorImage: ImageView = sponsoredHeader.findViewById(AppResources.IdRes.gatewayHeaderImage)
    private val presentedByView: TextView = sponsoredHeader.findViewById(AppResources.IdRes.gatewayHeaderPresentedBy)
    private val openSponsorView: View = sponsoredHeader.findViewById(AppResources.IdRes.gatewayOpenSponsorView)

    private val headerDetailContainer: View = storyboardItemLayout.findViewById(AppResources.IdRes.storyboardItemHeaderDetailContainer)
    private val itemTypeView: TextView = headerDetailContainer.findViewById(AppResources.IdRes.carouselItemType)

    private val publisherDetailContainer: View = storyboardItemLayout.findViewById(AppResources.IdRes.storyboardPublisherDetailContainer)
    private val authorAvatar: FLMediaView = publisherDetailContainer.findViewById(AppResources.IdRes.storyboardItemPublisherAvatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(AppResources.IdRes.storyboardItemCuratedBy)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(AppResources.IdRes.storyboardItemCuratorName)

    private val contentBackground: View = findViewById(AppResources.IdRes.storyboardItemContentBackground)

    private val actionBar: ItemActionBar = findViewById(AppResources.IdRes.storyboardItemActionBar)

    /**
     * The item as handed in by the section; setActive reads its ad holder and getItem returns it.
     */
    private lateinit var item: FeedItem
    /**
     * The item actually displayed: item.refersTo when present, otherwise item itself.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Example: with a tile color hint and no neutral-background preference, or in dark theme, the
     * dark-mode logo URL is chosen; otherwise the light one. If the chosen URL is null, the logo
     * is hidden and the other mode's URL is not tried.
     */
    private fun updateSponsorLogo() {
        // A tile background colour in use means the item is drawn on a coloured background, so the
        // dark-mode logo is used even in light theme.
        val darkBackground = contentItem.section?.tileImage?.backgroundColorHint?.takeIf {
            contentItem.getItemRenderHints()?.prefersNeutralBackgroundColor != true
        } != null || context.isInDarkTheme
        val logoUrl = if (darkBackground) {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        }

        if (logoUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                .loadUrl(logoUrl)
                .fitCenter()
                .intoImageView(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val avatarImage = item.authorImage
        if (avatarImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                .circleCrop()
                .placeholder(AppResources.DrawableResIds.avatarPlaceholder)
                .load(avatarImage)
                .into(authorAvatar)
        }
    }

    /**
     * Each bind replaces the previous listener, so the click always opens the section for the
     * current author link with navFrom "sectionLink".
     */
    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        publisherDetailContainer.setOnClickListener { _ ->
            val sectionLauncher = SectionLauncher.fromValidSectionLink(
                sectionLink = link
            )

            sectionLauncher.startActivityForSection(
                context = context,
                navFrom = "sectionLink"
            )
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        val contentOwnerName = item.authorDisplayName
        curatorNameView.setTextAndVisibility(contentOwnerName)
    }

    private fun setupTileImage(item: FeedItem) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            itemImage.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                .load(tileImage)
                .into(itemImage)
        } else {
            itemImage.visibility = View.GONE
        }

        // This is the same rule updateSponsorLogo uses, so the logo choice and the backgrounds
        // agree.
        val tileBgColor = tileImage?.backgroundColorHint?.takeIf {
            item.getItemRenderHints()?.prefersNeutralBackgroundColor != true
        }

        // With a tile color the action bar is inverted and the text colors below are not
        // reapplied; only a missing tile color sets them to the theme text color.
        actionBar.setInverted(tileBgColor != null)
        if (tileBgColor == null) {
            val themeTextColor = context.getThemeColor(AppResources.ColorIds.textColor)
            curatedByView.setTextColor(themeTextColor)
            presentedByView.setTextColor(themeTextColor)
            curatorNameView.setTextColor(themeTextColor)
            descriptionView.setTextColor(themeTextColor)
            sponsorBrandName.setTextColor(themeTextColor)
            openSponsorView.backgroundTintList = ColorStateList.valueOf(context.getThemeColor(AppResources.ColorIds.accentColor))
        }

        // The content background and the sponsor header share one color: the tile color when it
        // applies, otherwise the theme background color.
        contentBackground.setBackgroundColor(tileBgColor ?: context.getThemeColor(AppResources.ColorIds.backgroundColor))
        sponsoredHeader.setBackgroundColor(tileBgColor ?: context.getThemeColor(AppResources.ColorIds.backgroundColor))
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // A null item or section returns before anything is bound. On a view that has never been
        // bound, item stays uninitialized, so getItem or setActive would throw.
        item ?: return
        section ?: return

        this.item = item
        contentItem = item.refersTo ?: item

        // Only sponsored storyboards that are not brand-sponsored count as ad storyboards; this
        // selects the type label set below.
        val isAdStoryboard = contentItem.isSponsoredStoryboard() && (!contentItem.isSponsoredByBrand)
        val authorLink = UserLinkBuilder.buildAuthorLink(contentItem)

        setupTileImage(contentItem)

        titleView.text = contentItem.title
        // The description is shown only when there is no caption text; with a caption, it is
        // hidden.
        if (contentItem.getCaptionText().isNullOrBlank()) {
            descriptionView.setTextAndVisibility(contentItem.description)
        } else {
            descriptionView.visibility = View.GONE
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem)

        val itemTypeViewTextResource = if (isAdStoryboard) AppResources.StringRes.storyboardTitle else AppResources.StringRes.topicTitle
        itemTypeView.setTextAndVisibility(context.getText(itemTypeViewTextResource))
        setupAuthorDetailClickListener(authorLink)

        if (contentItem.isSponsoredByBrand) {
            //If this storyboard is sponsored by a brand, let's fill in the necessary brand data to have it displayed
            //in the board.
            sponsoredHeader.visibility = View.VISIBLE
            sponsorBrandName.setTextAndVisibility(contentItem.sponsoredBy)
            presentedByView.setTextAndVisibility(context.getText(AppResources.StringRes.presentedBy))
            updateSponsorLogo()

            // Without a sponsor URL the open-sponsor view is hidden, and no new header click
            // listener is set on this bind.
            if (!contentItem.sponsorUrl.isNullOrBlank()) {
                openSponsorView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener {
                    // When clickout is set, an ACTION_VIEW intent is started only if some activity
                    // resolves it; otherwise the tap does nothing. When clickout is not set, the
                    // URL opens in the in-app browser.
                    if (contentItem.sponsoredUrlClickout) {
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(contentItem.sponsorUrl))
                        if (intent.resolveActivity(context.packageManager) != null) {
                            this.findActivity().startActivity(intent)
                        }
                    } else {
                        NavigationUtil.openInAppBrowser(context, "", contentItem.sponsorUrl, "layout")
                    }
                }
            } else {
                openSponsorView.visibility = View.GONE
            }
        } else {
            sponsoredHeader.visibility = View.GONE
        }
    }

    override fun getItem(): FeedItem = item

    override fun getView(): StoryboardItemView = this

    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
        findActionView(component)?.setOnClickListener(onClickListener)
    }

    override fun isInteractive(): Boolean = false

    /**
     * Moves the tile image down by offset through its top margin and always reports the item as
     * visible.
     */
    override fun isItemVisible(offset: Int): Boolean {
        val lp = itemImage.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = offset
        return true
    }

    /**
     * Only component 0 maps to a view, the action bar's flip button. Any other value yields null,
     * so setClickListener then sets nothing.
     */
    fun findActionView(component: Int): View? {
        return when (component) {
            0 -> actionBar.visibleFlipButton(component)
            else -> {
                null
            }
        }
    }

    /**
     * An impression is logged on every call with active true while the bound item has an ad
     * holder; the argument is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        val flintAd = item.adHolder?.ad
        if (active && flintAd != null) {
            FLAdManager.logImpression(
                item.impressionValue,
                FLAdManager.AdEvent.IMPRESSION,
                flintAd.impression_tracking_urls,
                false,
                flintAd,
                this
            )
        }
        return active
    }
}
