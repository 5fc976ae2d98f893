/*
 * Renders a vertical action bar for one feed item: like, flip and more buttons, a line of social
 * counts or a reply prompt, an attribution row and an optional caption with a comment-box
 * decoration. bind() is the entry point. It stores the item and section, decides which buttons
 * show, works out whether the item carries social data, and wires every click handler. While the
 * view is attached and the item has social data, the bar registers itself on the primary item and
 * a separate CommentaryObserver on the like target, so commentary changes re-render the counts.
 * Attach, detach and rebinding add or remove these observers under the same conditions.
 * setInverted switches text and button styling between theme colours and a fixed inverted colour.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindViewFromView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipUtil
import flipboard.util.SocialActions
import flipboard.util.findActivity
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getThemeColor
import app.AppResources

/**
 * Implements CommentaryChangedObserver so it can register itself on the primary item; likes on the
 * like target are watched through likeObserver instead.
 */
class ItemActionBar : LinearLayout, FeedItem.CommentaryChangedObserver {
    var item: FeedItem? = null

    var section: Section? = null

    private var inverted: Boolean = false
    private val flipButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.item_action_bar_flip_button)
    private val likeButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.item_action_bar_like_button)
    private val moreButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.item_action_bar_more_button)
    private val socialTextView: FLTextView by bindViewFromView(AppResources.IdRes.item_action_bar_social_text)
    private var configService: ConfigService? = null
    val attribution: ItemActionBarAttribution by bindViewFromView(AppResources.IdRes.item_action_bar_attribution)
    /**
     * Set only in bind(); it gates observer registration in bind, onAttachedToWindow and
     * onDetachedFromWindow so every add has a matching remove.
     */
    private var hasSocialItem: Boolean = false
    private val captionView: FLTextView by bindViewFromView(AppResources.IdRes.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindViewFromView(AppResources.IdRes.item_action_bar_comment_box_decoration)
    /**
     * Written by both setCaption and onMeasure; because onMeasure runs later, its height-based
     * decision overrides the caption-based one.
     */
    var showCommentBoxDecoration: Boolean = false
        set(shown) {
            commentBoxDecorationView.visibility = if (shown) View.VISIBLE else View.GONE
        }
    private val likeObserver = CommentaryObserver(this)

    /**
     * Gives back the flip button only for component 0 and only while it is not GONE; any other
     * component, for example 1, yields null.
     */
    fun visibleFlipButton(component: Int): View? =
        if (component == 0 && flipButton.visibility != View.GONE) flipButton else null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflates the layout into this view; the lazily bound child views resolve only after this
        // call.
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(AppResources.DrawableResIds.item_action_bar_background)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-registers only when bind found social data, mirroring onDetachedFromWindow; the text
        // is refreshed because counts may have changed while detached.
        if (hasSocialItem) {
            item?.primaryItem?.addObserver(this)
            item?.let {
                updateSocialText(it.primaryItem)
            }
            item?.itemForFlipboardLike?.addObserver(likeObserver)
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // updateSocialText touches views, so the update goes through runFunctionOnMainThread.
        FlipboardManager.instance.runFunctionOnMainThread { updateSocialText(item) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialItem) {
            item?.primaryItem?.removeObserver(this)
            item?.itemForFlipboardLike?.removeObserver(likeObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The caption shows only when the height spec size exceeds 400dp in pixels and the caption
        // is non-empty; at density 2.0 the threshold is 800px, so a 700px height hides it.
        val showCommentBoxDecoration = height > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics) && captionView.text.isNotEmpty()
        captionView.visibility = if (!showCommentBoxDecoration) View.GONE else View.VISIBLE
        this.showCommentBoxDecoration = showCommentBoxDecoration

        // Visibility is set before super.onMeasure so the children are measured with the hidden
        // caption already excluded.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setCaption(item: FeedItem?, caption: String?) {
        captionView.text = caption
        showCommentBoxDecoration = caption != null
        val section = section
        if (item != null && section != null && caption != null) {
            // The click opens comments only when item, section and caption are all present;
            // otherwise the listener is cleared so a rebound bar keeps no stale handler.
            captionView.setOnClickListener { SocialActions.openComments(item, section, context as FlipboardActivity, "layout_item", false) }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    private fun likeItem() {
        val activity = context as FlipboardActivity
        val feedItem = item
        val section = section
        val itemBeingLiked = feedItem?.itemForFlipboardLike
        // Does nothing when the item, section or like target is missing.
        if (feedItem != null && section != null && itemBeingLiked != null) {
            SocialActions.likeOrUnlikeItem(activity, section, feedItem, itemBeingLiked, "layout")
        }
    }

    private fun showMoreMenu() {
        val section = section
        val feedItem = item
        if (section != null && feedItem != null) {
            // Anchors the overflow menu to the more button; it is a no-op until bind has set both
            // section and item.
            FeedItemActions.showItemOverflowMenu(this.findActivity(), moreButton, feedItem, section)
        }
    }

    fun bind(section: Section, item: FeedItem) {
        // Drops the observers of the previous item before replacing it, using the previous
        // hasSocialItem so removal matches the earlier registration.
        if (isAttachedToWindow && hasSocialItem) {
            this.item?.primaryItem?.removeObserver(this)
            this.item?.itemForFlipboardLike?.removeObserver(likeObserver)
        }
        this.item = item
        this.section = section
        // Falls back to "flipboard" when the item names no social service; a non-null
        // configService is what lets refreshButtons style the buttons.
        val service = item.socialServiceName() ?: "flipboard"
        this.configService = FlipboardManager.instance.getConfigService(service)
        this.flipButton.tag = item

        fun View.setShown(shown: Boolean) {
            visibility = if (shown) View.VISIBLE else View.GONE
        }

        // takeUnless turns the like target into null for logged-out users, so the like button
        // shows only when a target exists and the user is logged in.
        likeButton.setShown(item.itemForFlipboardLike?.takeUnless { FlipboardManager.instance.user.isNotLoggedIn } != null)
        flipButton.setShown(item.canShareLink)
        refreshButtons()

        // Social counts are only shown for items with a social id or from flipboard.
        val socialItem = item.primaryItem
        // && binds tighter than ||, so this is true when a social id exists or the service is
        // exactly "flipboard".
        hasSocialItem = socialItem.socialId != null || socialItem.service != null && socialItem.service == "flipboard"
        if (hasSocialItem) {
            updateSocialText(socialItem)
            // When detached, registration is left to onAttachedToWindow.
            if (isAttachedToWindow) {
                socialItem.addObserver(this)
                item.itemForFlipboardLike?.addObserver(likeObserver)
            }
        }

        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            socialTextView.setOnClickListener {
                // The last argument is true only while the text still equals the generic reply
                // prompt, meaning no counts are shown; the twitter reply wording gives false.
                SocialActions.openComments(item, section, context as FlipboardActivity, "layout_item", socialTextView.text == context.getString(AppResources.StringRes.reply_prompt))
            }
        } else {
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }
        // Referral attribution takes priority over status attribution; with neither, the row
        // collapses.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.bindReferredBy(section, item)
        } else if (item.isStatus()) {
            attribution.visibility = View.VISIBLE
            attribution.bindStatus(section, item)
        } else {
            attribution.visibility = View.GONE
        }
        setCaption(item, item.getCaptionText())

        // The handlers read item and section when tapped, so they always act on the most recent
        // bind.
        likeButton.setOnClickListener { likeItem() }
        moreButton.setOnClickListener { showMoreMenu() }
    }

    private fun updateSocialText(socialItem: FeedItem) {
        val commentaryItem = socialItem.commentary
        val commentCount = commentaryItem.getCountForType("comments")
        val likeCount = commentaryItem.getCountForType("likes")
        val commentText = SectionMetricFormatter.formatCountLabel(resources, commentCount, AppResources.StringRes.comment_count_singular, AppResources.StringRes.comment_count_plural)
        val likeText = SectionMetricFormatter.formatCountLabel(resources, likeCount, AppResources.StringRes.like_count_singular, AppResources.StringRes.like_count_plural)
        // Drops null or empty labels, so for example a zero like label that formats as empty
        // leaves only the comment label with no dangling separator.
        val filtered = listOf(commentText, likeText).filterNotNull().filterNot { it.isEmpty() }
        val separator = context.resources.getString(AppResources.StringRes.inline_activity_separator)
        val metrics = filtered.joinToString(separator)
        // For twitter the service name is capitalized into the format string; every other service
        // uses the generic reply prompt.
        val replyText = if ("twitter" == socialItem.socialServiceName()) StringFormatter.format(context.getString(AppResources.StringRes.reply_on_service_format), socialItem.socialServiceName()?.capitalize()) else context.getString(AppResources.StringRes.reply_prompt)
        // The reply text appears only when no count label survived filtering.
        socialTextView.text = if (metrics.isNullOrBlank()) replyText else metrics
    }

    internal fun refreshButtons() {
        // Does nothing before bind sets configService; flip and more always get the unliked style,
        // so only inversion changes them.
        if (configService != null) {
            item?.itemForFlipboardLike?.let {
                FlipUtil.updateLikeView(likeButton, inverted, it.isLiked())
            }

            FlipUtil.updateLikeView(flipButton, inverted, false)

            FlipUtil.updateLikeView(moreButton, inverted, false)
        }
    }

    fun setInverted(inverted: Boolean) {
        // Returns early when nothing changes, skipping the restyling of every child view.
        if (inverted == this.inverted) return
        this.inverted = inverted
        refreshButtons()
        val context = context
        // Inverted mode uses a fixed colour resource; the normal mode reads the colour from the
        // theme.
        val textColor = if (inverted) context.getColorCompat(AppResources.ColorRes.inverted_text_color) else context.getThemeColor(AppResources.ColorIds.itemActionBarTextColor)
        socialTextView.setTextColor(textColor)
        attribution.inverted = this.inverted
        captionView.setTextColor(textColor)
        captionView.setInverted(inverted)
        commentBoxDecorationView.inverted = inverted
    }
}
