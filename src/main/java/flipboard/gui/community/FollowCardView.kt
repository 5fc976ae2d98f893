/*
 * A card showing an avatar, a title above a subtitle, and a follow button. It is measured and
 * placed by hand in onMeasure and onLayout. It can be filled from a ConfigSection, from explicit
 * details, or from a FeedItem. Each path sets the title and subtitle, and when a Section is
 * available it wires the follow button plus a card-wide click that opens that section. The owner
 * sets onFollow, which receives the card when the follow button is clicked; item holds the
 * FeedItem last passed to bindFeedItem.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.open
import flipboard.util.toRecommendedItemFormattedTitle
import app.util.StringFormatter
import app.util.setTextAndVisibility
import app.AppResources.DimenRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import java.util.Locale
import kotlin.math.max

class FollowCardView(context: Context) : BaseLayoutView(context) {

    private val titleView: TextView by bindView(IdRes.follow_card_title)

    private val subtitleView: TextView by bindView(IdRes.follow_card_subtitle)

    private val avatarView: FLMediaView by bindView(IdRes.follow_card_avatar)

    private val followButton: FollowButton by bindView(IdRes.follow_card_follow_button)

    private val avatarSize: Int by bindDimen(DimenRes.follow_card_avatar_size)

    private val borderThicknessPx: Int by bindDimen(DimenRes.avatar_border_thickness)

    init {
        LayoutInflater.from(context).inflate(LayoutRes.follow_card_view, this)
    }

    var item: FeedItem? = null
    var onFollow: ((FollowCardView) -> Unit)? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Avatar on the left, title and subtitle stacked next to it, follow button on the right
        var l = paddingLeft
        // Bounds are in the view's own coordinates, so right - left is the width; example: left 0,
        // right 400, paddingRight 16 gives r = 384.
        val r = right - left - paddingRight
        var t = paddingTop
        val b = bottom - top - paddingBottom

        // l moves right by the amount placeStart returns, so the title and subtitle start after
        // the avatar.
        l += placeStart(avatarView, l, t, b, Gravity.TOP)
        // t moves down by the title's placement, so the subtitle is placed under it at the same l.
        t += placeVertically(titleView, t, l, r, Gravity.LEFT)
        placeVertically(subtitleView, t, l, r, Gravity.LEFT)

        // Placed from paddingTop rather than from t, so the button lines up with the top of the
        // avatar, not below the title.
        placeEnd(followButton, r, paddingTop, b, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildFill(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildFill(followButton, widthMeasureSpec, heightMeasureSpec)

        // Despite the name, this is the width already taken by the avatar and the button, passed
        // as the used width so the title and subtitle are measured into what is left.
        val titleMaxWidth = widthOf(avatarView) + widthOf(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, titleMaxWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, titleMaxWidth, heightMeasureSpec, 0)

        // Example: avatar 48, title 20 + subtitle 16 = 36, button 32 gives 48, and padding is
        // added on top.
        val middleHeight = max(heightOf(avatarView), max(heightOf(titleView) + heightOf(subtitleView), heightOf(followButton)))

        // Takes the spec's size whatever its mode, so the card always claims the full offered
        // width.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), middleHeight + paddingTop + paddingBottom)
    }

    fun setItem(configSection: ConfigSection) {
        // Reuses the user's existing section with this remote id when there is one, otherwise
        // builds one from the config. With no remoteid the section is null and the follow button
        // is left unwired.
        val section = configSection.remoteid?.toString()?.let { remoteId ->
            FlipboardManager.instance.user.findSectionByRemoteId(remoteId)
                ?: Section(configSection)
        }
        // No parent section is passed, so no feed id is set on the follow button.
        bindDetails(configSection.title, configSection.description, configSection.imageURL, section, null)
    }

    fun bindDetails(
        title: String?,
        description: String?,
        imageUrl: String?,
        section: Section?,
        parentSection: Section?,
        followers: Int = 0
    ) {
        titleView.text = title

        var subtitle: String? = description
        // Example: 1 follower gives the one-follower string; 250 with description "Tech" gives the
        // formatted count, the separator, then "Tech"; 0 keeps the description alone.
        if (followers > 0) {
            val followerText = when (followers) {
                1 -> context.getString(StringRes.one_follower)
                else -> StringFormatter.format(context.getString(StringRes.follower_count_format), followers)
            }
            subtitle =
                if (!description.isNullOrBlank()) "$followerText${context.getString(StringRes.subtitle_separator)}$description" else followerText
        }

        subtitleView.setTextAndVisibility(subtitle)
        SectionMetricFormatter.loadAvatar(
            context,
            title,
            imageUrl,
            avatarView,
            avatarSize,
            borderThicknessPx
        )

        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            // The feed id is set only when the parent exists and has a remote id.
            if (parentSection != null) {
                parentSection.remoteId?.let {
                    followButton.setFeedId(it)
                }
            }
            followButton.setOnClickListener {
                onFollow?.invoke(this@FollowCardView)
            }
            setOnClickListener {
                SectionLauncher.fromSection(section)
                    .open(context, "follow_discovery")
            }
        }
    }

    fun bindFeedItem(feedItem: FeedItem, parentSection: Section?) {
        this.item = feedItem
        val feedSection = feedItem.remoteid?.let {
            (FlipboardManager.instance.user.getOrCreateSection(
                it,
                feedItem.feedType,
                feedItem.title,
                feedItem.service,
                feedItem.getImageUrl(),
                false
            ))
        }
        // Uppercased in the default locale before the recommended-title formatting.
        titleView.text =
            feedItem.title?.uppercase(Locale.getDefault())?.toRecommendedItemFormattedTitle()

        // No subtitle when the follower count is missing or zero
        val subtitle = feedItem.followers?.let { followers ->
            if (followers == 0) null else when (followers) {
                1 -> context.getString(StringRes.one_follower)
                else -> StringFormatter.format(
                    context.getString(
                        StringRes.follower_count_with_number,
                        SectionMetricFormatter.formatCount(followers)
                    )
                )
            }
        }
        subtitleView.setTextAndVisibility(subtitle)

        // Avatars are hidden in feed-item mode; only the title, subtitle and follow button show.
        avatarView.visibility = View.GONE

        // With no remoteid there is no section, so neither the follow button nor the card click is
        // wired here.
        if (feedSection != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(feedSection)
            if (parentSection != null) {
                parentSection.remoteId?.let {
                    followButton.setFeedId(it)
                }
            }
            followButton.setOnClickListener {
                onFollow?.invoke(this@FollowCardView)
            }
            setOnClickListener {
                SectionLauncher.fromSection(feedSection)
                    .open(context, "follow_discovery")
            }
        }
    }
}
