/*
 * Renders the header of a package: the cover image and its attribution, the title, the author
 * avatar and byline, a follow button for the author, a linkified description and two
 * corner-bracket views. The layout is inflated in the constructor and the view references are
 * looked up once. The author click handler and the inverted follow-button style are set in init.
 * bind then fills every view from a FeedHeaderPackageItem on each rebind, explicitly showing or
 * hiding each optional part so a recycled row keeps nothing from an earlier header. The author
 * click reads the lateinit packageHeader, so bind must run before a click.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import app.AppResources.AttrRes
import app.AppResources.ColorRes
import app.AppResources.DrawableResIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.ResIds
import app.AppResources.StringRes
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.gui.ActivePageRecyclerViewWrapper.ActiveViewHolder
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.getByline
import flipboard.util.toLinkifiedText

class PackageHeaderViewHolder(
        parent: ViewGroup,
        private val actionHandler: ActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_header, parent, false)), ActiveViewHolder {

    private val headerImageContainer = itemView.findViewById<View>(IdRes.package_header_image_container)
    private val headerImage = itemView.findViewById<FLMediaView>(IdRes.package_header_image)
    private val headerImageAttribution = itemView.findViewById<TextView>(IdRes.package_header_image_attribution)
    private val headerTitle = itemView.findViewById<TextView>(IdRes.package_header_title)
    private val authorContainer = itemView.findViewById<View>(IdRes.package_header_author_container)
    private val headerAvatar = itemView.findViewById<FLMediaView>(IdRes.package_header_avatar)
    private val headerAuthor = itemView.findViewById<TextView>(IdRes.package_header_author)
    private val headerTimestamp = itemView.findViewById<TextView>(IdRes.package_header_timestamp)
    private val followButton = itemView.findViewById<FollowButton>(IdRes.package_header_author_follow_button)
    private val headerSubtitle = itemView.findViewById<TextView>(IdRes.package_header_subtitle)
    private val cornerBracketTopLeft = itemView.findViewById<View>(IdRes.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight = itemView.findViewById<View>(IdRes.package_header_corner_bracket_bottom_right)

    /**
     * Assigned in bind; the author click listener from init reads it at click time, so it always
     * uses the current header.
     */
    private lateinit var packageHeader: FeedHeaderPackageItem

    init {
        authorContainer.setOnClickListener {
            // Clicks on a header without an author link are ignored, and "package_author" is
            // passed along with the link.
            packageHeader.authorLink?.let { link -> actionHandler.onLinkClicked(link, "package_author") }
        }
        followButton.setInverted(true)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageHeader = packageItem as FeedHeaderPackageItem
        val context = itemView.context

        // A null image hides both the container and the attribution line; otherwise both are made
        // visible before the attribution text is applied.
        packageHeader.image.let { image ->
            if (image == null) {
                headerImageContainer.setVisibility(View.GONE)
                headerImageAttribution.setVisibility(View.GONE)
            } else {
                headerImageContainer.setVisibility(View.VISIBLE)
                ImageManager.createBuilder(context).load(image).into(headerImage)
                headerImageAttribution.setVisibility(View.VISIBLE)
                val headerImageAttributionText = packageHeader.attribution
                        ?.let { context.getString(StringRes.package_header_image_attribution_format, it) }
                // The bottom margin below reads the attribution's visibility as this call leaves
                // it, so it depends on whether attribution text exists.
                headerImageAttribution.setTextAndVisibility(headerImageAttributionText)
                // If there's no attribution, then pad the bottom of the image with whitespace
                headerImageContainer.updateLayoutParams<MarginLayoutParams> {
                    // The margin is 0 when the attribution line is VISIBLE under the image; any
                    // other visibility gets the dimension resource as whitespace under the image.
                    bottomMargin = when (headerImageAttribution.visibility) {
                        View.VISIBLE -> 0
                        else         -> context.resources.getDimensionPixelSize(ResIds.package_header_image_bottom_margin)
                    }
                }
            }
        }

        headerTitle.text = packageHeader.title

        val headerAvatarImage = packageHeader.authorImage

        if (headerAvatarImage == null) {
            headerAvatar.setVisibility(View.GONE)
        } else {
            headerAvatar.setVisibility(View.VISIBLE)
            // The avatar is cropped to a circle, and the placeholder drawable shows until the
            // author image loads.
            ImageManager.createBuilder(context).circle().placeholder(DrawableResIds.avatar_placeholder).load(headerAvatarImage).into(headerAvatar)
        }

        val item = packageHeader.coverItem.legacyItem
        // The byline comes from the cover item's legacy item, using the theme's byline color and
        // the medium typeface.
        val byline = item.getByline(context, context.getThemeColor(AttrRes.byline_color), FlipboardManager.instance.mediumTypeface, null)
        headerAuthor.setTextAndVisibility(byline)
        // The timestamp is always hidden in this header, whatever the item holds.
        headerTimestamp.setVisibility(View.GONE)

        // The author section is built from the cover item's author link and is null when that item
        // has no link.
        val authorSection = item.getAuthorSectionLink()?.let { authorLink -> FlipboardManager.instance.user.getOrCreateSectionForLink(authorLink) }
        // The follow button appears only if all three conditions hold. For example, a header that
        // shows its title but whose author is already followed hides the button.
        if (packageHeader.showsTitle && authorSection != null && !authorSection.isFollowing) {
            followButton.setVisibility(View.VISIBLE)
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            // The feed id falls back to the section's remote id when its cache key is null.
            followButton.setFeedId(section.cacheKey ?: section.remoteId)
        } else {
            followButton.setVisibility(View.GONE)
        }

        // A null description gives null text, which clears the subtitle. Otherwise the description
        // is linkified in the link color, and tapping an inline section link forwards it to the
        // action handler.
        val headerSubtitleTag = packageHeader.description?.let { description ->
            description.toLinkifiedText(null, context.getColorCompat(ColorRes.link_color), null, false) { sectionLink ->
                actionHandler.onLinkClicked(sectionLink)
            }
        }
        headerSubtitle.setTextAndVisibility(headerSubtitleTag)

        // The corner brackets are shown only when the header does not show its description.
        val isWellFormatted = !packageHeader.showsDescription
        cornerBracketTopLeft.setVisibility(if (isWellFormatted) View.VISIBLE else View.GONE)
        cornerBracketBottomRight.setVisibility(if (isWellFormatted) View.VISIBLE else View.GONE)
    }
}
