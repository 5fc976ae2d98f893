/*
 * Renders a feed item that links to another section as a card. The card shows a tile image, a
 * title, an optional author and description, a follow button for the linked section, and an action
 * bar. bindItem fills every view from the FeedItem and must run before getItem, because feedItem
 * is lateinit. onFinishInflate sets the follow button's source tag once and hides the button while
 * sync is deferred. Only component 0 maps to an action view for click wiring. Top padding comes
 * from either setIsFullBleed or isItemVisible, and whichever runs last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.AppResources
import app.util.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindViewFromView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SectionItem {
    private val image: FLMediaView by bindViewFromView(AppResources.IdRes.section_link_image)
    private val name: FLTextView by bindViewFromView(AppResources.IdRes.section_link_name)
    private val author: FLTextView by bindViewFromView(AppResources.IdRes.section_link_author)
    private val description: FLTextView by bindViewFromView(AppResources.IdRes.section_link_description)
    private val followButton: FollowButton by bindViewFromView(AppResources.IdRes.follow_button)
    private val itemActionBar: ItemActionBar by bindViewFromView(AppResources.IdRes.item_action_bar)
    private val contentContainer: ViewGroup by bindViewFromView(AppResources.IdRes.section_link_content_container)
    override fun getView(): View = this

    /**
     * Set by bindItem; reading it earlier throws because it is lateinit.
     */
    lateinit var feedItem: FeedItem
        private set

    override fun getItem(): FeedItem = feedItem

    override fun bindItem(section: Section, item: FeedItem) {
        this.feedItem = item
        ImageManager.createBuilder(context).load(item.section?.tileImage).into(image)
        name.text = item.title
        // Without an author name the author line is hidden rather than filled with an empty
        // format.
        if (item.authorDisplayName != null) {
            author.text = StringFormatter.format(
                resources.getString(AppResources.StringRes.author_format),
                item.authorDisplayName
            )
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        // The description comes from the linked section attached to the item, not from the item's
        // own text.
        val descriptionText = item.section?.description
        if (descriptionText != null) {
            description.text = descriptionText
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }
        followButton.setFollowingAlignment(true)
        followButton.inverted = true
        // Looks up or creates the user's Section for the item's detail link, so the follow button
        // acts on that section.
        val linkedSection = FlipboardManager.instance.user.getOrCreateSectionForLink(item.getDetailSectionLink())
        val flintAd = item.getFlintAd()
        // An ad on the item has its metric values assigned to the linked section. The button's ad
        // is set either way, so it is null when there is no ad.
        if (flintAd != null) {
            linkedSection.adMetrics = flintAd.metricValues
        }
        followButton.setSection(linkedSection)
        followButton.ad = flintAd
        // The feed id is the section being browsed, while the followed section is the linked one.
        followButton.setFeedId(section.remoteId)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
    }

    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        getActionView(component)?.setOnClickListener(onClickListener)
    }

    fun getActionView(component: Int): View? {
        // Only component 0 resolves to a view, the visible flip button. Any other value gives
        // null, so setClickListener ignores it.
        return if (component == 0) itemActionBar.visibleFlipButton(component) else null
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        // Full bleed on a phone pads the top by full_bleed_padding_top. On a tablet, or when not
        // full bleed, the top padding is reset to 0.
        val padding = if (fullBleed && FlipboardManager.instance.isPhone) {
            resources.getDimensionPixelSize(AppResources.ResIds.full_bleed_padding_top)
        } else {
            0
        }
        contentContainer.setPadding(0, padding, 0, 0)
    }

    override fun isItemVisible(offset: Int): Boolean {
        // Uses the offset directly as top padding, overwriting what setIsFullBleed set, and always
        // reports the item as visible.
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun isInteractive(): Boolean {
        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // Checked once at inflation and not again in bindItem.
        followButton.visibility = if (!FlipboardManager.instance.user.shouldDeferSync()) View.VISIBLE else View.GONE
    }
}
