/*
 * Fills an item view's attribution row: an avatar, a name and a reason line with an optional
 * leading icon. bind routes status items to a path driven by the item's service and its tweet or
 * YouTube markers. Other items go to a path where the section's kind decides whether an author and
 * which reason appear. Each bind records whether an author was shown; hasAuthor reports this and
 * the reason logic depends on it. Views are reused across binds, so every path resets what it does
 * not set.
 */
package app.feed.packages

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import app.R
import app.util.ColorUtils
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.hashTagSubstring
import flipboard.util.isFromPersonFollow
import flipboard.util.isFromPersonFollowLike
import flipboard.util.isFromSocialFollow

/**
 * Looks up the row's views once. hideWhenEmpty lets the whole container collapse when a non-status
 * item gets no attribution.
 */
class ItemAttributionBinder(
    private val section: Section,
    itemView: View,
    private val actionHandler: ActionHandler,
    useAccentColor: Boolean,
    private val hideWhenEmpty: Boolean = false
) {

    private val attributionContainer: View = itemView.findViewById(R.id.item_attribution_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.item_attribution_actor_avatar)
    private val nameView: TextView = itemView.findViewById(R.id.item_attribution_actor_name)
    private val reasonView: TextView = itemView.findViewById(R.id.item_attribution_reason)

    private val context: Context = itemView.context
    private val accentColor: Int = context.getColorCompat(R.color.accent)
    private val tintColor: Int = if (useAccentColor) accentColor else context.getThemeColor(R.attr.textSecondary)

    /**
     * True only after a bind that showed an avatar and name.
     */
    private var attributed = false

    init {
        nameView.setTextColor(if (useAccentColor) accentColor else context.getThemeColor(R.attr.textPrimary))
        reasonView.setTextColor(tintColor)
    }

    private fun bindAttribution(item: FeedItem, itemPreviouslyFlipped: Boolean) {
        // Previously flipped items, bundles and sections with nglFeedConfig show nothing. Without
        // hideWhenEmpty the container keeps its current visibility with empty children.
        if (itemPreviouslyFlipped || section.isBundle || section.nglFeedConfig != null) {
            attributed = false
            if (hideWhenEmpty) {
                attributionContainer.visibility = View.GONE
            }
            avatarView.visibility = View.GONE
            nameView.setTextAndVisibility(null)
            reasonView.setTextAndVisibility(null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        }

        // Needed because a prior bind with hideWhenEmpty may have hidden this reused container.
        attributionContainer.visibility = View.VISIBLE

        // Profiles never show an author. Magazines, communities and likes sections always try the
        // author link, and other sections do so only for items from a social follow.
        val authorOrReposterSectionLink: FeedSectionLink? = when {
            section.isProfile -> {
                null
            }
            section.isMagazine || section.isCommunity || section.isLikesSection -> {
                item.primaryItem.getAuthorSectionLink()
            }
            isFromSocialFollow(item) -> {
                item.primaryItem.getAuthorSectionLink()
            }
            else -> null
        }

        // Display name is preferred and the username is the fallback. A blank result counts as no
        // author below.
        val authorName = authorOrReposterSectionLink?.authorDisplayName ?: authorOrReposterSectionLink?.authorUsername

        if (authorOrReposterSectionLink != null && !authorName.isNullOrBlank()) {
            attributed = true
            avatarView.visibility = View.VISIBLE
            ImageManager.createBuilder(context).circleCrop().placeholder(R.drawable.avatar_placeholder)
                .load(authorOrReposterSectionLink.authorImage).into(avatarView)
            nameView.setTextAndVisibility(authorName)
        } else {
            attributed = false
            avatarView.visibility = View.GONE
            nameView.setTextAndVisibility(null)
        }

        // The item's own reason falls back to the section's meta reason.
        val reasonSimple = item.reasonSimple ?: section.meta.reasonSimple

        // The first matching branch wins. Magazines and communities never show a reason, even when
        // an author is attributed.
        val reasonText: CharSequence? = when {
            section.isMagazine || section.isCommunity -> null
            // An author is shown or this is a profile, so the reason comes from the item's relation to the user
            attributed || section.isProfile -> when {
                isFromPersonFollowLike(item) -> context.getString(R.string.reason_person_liked)
                isFromPersonFollow(item) || section.isProfile || section.isLikesSection -> ReasonTextHelper.buildReasonText(item, context, section.isProfile)
                else -> null
            }
            // A reason whose last section link matches the section being viewed is dropped, so it
            // never restates the current section.
            reasonSimple != null && !section.matchesSectionLink(reasonSimple.sectionLinks?.lastOrNull()) -> {
                val sectionLink = reasonSimple.sectionLinks?.lastOrNull()
                // For topic links the text goes through hashTagSubstring with the link title, or
                // an empty title when it has none. A null text gives no reason.
                if (sectionLink != null && sectionLink.type == "topic") reasonSimple.text?.let { it.hashTagSubstring(sectionLink.title.orEmpty()) }
                else reasonSimple.text
            }
            else -> null
        }

        reasonView.setTextAndVisibility(reasonText)
        // Clears any icon left by an earlier status bind on this view.
        reasonView.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatus(item: FeedItem) {
        // Status items always show the container, whatever hideWhenEmpty says.
        attributionContainer.visibility = View.VISIBLE
        val primaryItem = item.primaryItem

        // Only items whose service is "flipboard" take an author from the section link. All others
        // get no avatar or name.
        val sectionLink = if (item.service == "flipboard") primaryItem.getAuthorSectionLink() else null
        val name = sectionLink?.authorDisplayName ?: sectionLink?.authorUsername
        if (sectionLink != null && !name.isNullOrBlank()) {
            attributed = true
            avatarView.visibility = View.VISIBLE
            ImageManager.createBuilder(context).circleCrop().placeholder(R.drawable.avatar_placeholder).load(sectionLink.authorImage).into(avatarView)
            nameView.setTextAndVisibility(name)
        } else {
            attributed = false
            avatarView.visibility = View.GONE
            nameView.setTextAndVisibility(null)
        }

        // Tweet markers are checked before YouTube ones. A magazine reason is used only when an
        // author was shown outside magazines and communities.
        val reasonText: String? = when {
            primaryItem.isAttributionTweet() -> {
                val authorDisplayName = primaryItem.authorDisplayName
                if (authorDisplayName.isNullOrBlank()) {
                    null
                } else if (!primaryItem.isRetweetText) {
                    StringFormatter.format(context.getString(R.string.attribution_tweet_format), authorDisplayName)
                } else {
                    val originalDisplayAuthor = primaryItem.findOriginal().authorDisplayName
                    if (originalDisplayAuthor != null) {
                        StringFormatter.format(context.getString(R.string.attribution_retweet_format), authorDisplayName, originalDisplayAuthor)
                    } else {
                        null
                    }
                }
            }
            primaryItem.isAttributionYouTube() -> context.getString(R.string.attribution_youtube)
            attributed && !section.isMagazine && !section.isCommunity -> {
                ReasonTextHelper.buildReasonText(item, context, section.isProfile)
            }
            else -> null
        }
        reasonView.setTextAndVisibility(reasonText)

        // The icon requires a non-blank reason. For example, a tweet with a blank author name gets
        // a null reason and so no icon.
        val drawableId: Int? = when {
            reasonText.isNullOrBlank() -> null
            primaryItem.isAttributionTweet() -> R.drawable.ic_attribution_tweet
            primaryItem.isAttributionYouTube() -> R.drawable.ic_attribution_youtube
            else -> null
        }
        // setCompoundDrawables uses the drawable's own bounds, so a square of the attribution icon
        // size is set explicitly.
        val drawable: Drawable? = drawableId?.let {
            context.getDrawableCompat(it).apply {
                ColorUtils.tintDrawable(this, tintColor)
                val size = context.resources.getDimensionPixelSize(R.dimen.attribution_icon_size)
                setBounds(0, 0, size, size)
            }
        }
        reasonView.setCompoundDrawables(drawable, null, null, null)
    }

    /**
     * Status rows are made unclickable, because clearing the listener alone leaves isClickable
     * true. Other rows open the item menu.
     */
    fun bind(item: FeedItem, itemPreviouslyFlipped: Boolean) {
        if (item.isStatus()) {
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatus(item)
        } else {
            attributionContainer.setOnClickListener { actionHandler.onItemMenu(item) }
            bindAttribution(item, itemPreviouslyFlipped)
        }
    }

    /**
     * Reflects only the most recent bind call.
     */
    fun hasAuthor(): Boolean = attributed

    companion object ReasonTextHelper {
        /**
         * Formats the reason from the item's magazine title. With no title it uses a generic
         * reason, or null on profile sections.
         */
        private fun buildReasonText(item: FeedItem, context: Context, isProfileSection: Boolean): String? {
            val magazineName = item.primaryItem.getMagazineSectionLink()?.title
            return when {
                magazineName.isNullOrBlank() -> if (!isProfileSection) context.getString(R.string.reason_no_magazine) else null
                else -> StringFormatter.format(context.getString(R.string.reason_magazine_format), magazineName)
            }
        }

    }
}
