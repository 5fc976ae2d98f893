/*
 * Wires the like, flip and overflow buttons of a feed item view to an action listener, and keeps
 * the like icon in step with the item's commentary changes. Colors are fixed once in the
 * constructor, while bindItem sets the item on each bind. The commentary observer is added when
 * the view attaches to a window and removed when it detaches, using whichever like item is current
 * at that moment.
 */
package app.feed.packages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import app.R
import app.util.ColorUtils
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeColor
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.util.formatAge
import flipboard.service.isLikingDisabled

/**
 * Binds the like, flip and overflow buttons and the optional timestamp of a feed item.
 *
 *             +--------------------+
 *             | Action buttons     |
 *             |                    |
 *             | [l] [F] [...]      |
 *             | 3h ago             |
 *             +--------------------+
 *
 */
class FeedItemActionBar(
    private val itemView: View,
    actionHandler: ItemActionListener,
    private val showDate: Boolean,
    useAccentColor: Boolean,
) {
    private val likeButton: ImageView = itemView.findViewById(R.id.item_action_bar_like)
    private val flipButton: ImageView = itemView.findViewById(R.id.item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(R.id.item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(R.id.item_action_bar_timestamp)
    /**
     * Must be set by bindItem before any flip or overflow click. Otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Item whose like state is shown. When null, the like button is hidden, like clicks do nothing
     * and no observer is attached.
     */
    private var likeItem: FeedItem? = null
    private val accentColor: Int

    /**
     * Used for the flip and overflow buttons and as a color filter on the unliked like icon. The
     * filled liked icon is left untinted.
     */
    private val tintColor: Int

    init {
        val context = itemView.context

        accentColor = context.getColorCompat(R.color.accent)
        tintColor = if (useAccentColor) accentColor else context.getThemeColor(R.attr.iconColor)
        ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(tintColor))
        ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(tintColor))

        timestampView.setTextColor(if (useAccentColor) accentColor else context.getThemeColor(R.attr.textSecondary))

        // Created once, so the same instance can later be removed from the item it was added to.
        val feedItemCommentaryChangedObserver: FeedItem.CommentaryChangedObserver =
            object : FeedItem.CommentaryChangedObserver {
                override fun onCommentaryChanged(item: FeedItem) {
                    updateLikeIcon(item.isLiked())
                }
            }

        itemView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    likeItem?.addObserver(feedItemCommentaryChangedObserver)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    likeItem?.removeObserver(feedItemCommentaryChangedObserver)
                }
            },
        )

        // Passes both the displayed item and its like item, which can be different objects.
        likeButton.setOnClickListener {
            likeItem?.apply {
                actionHandler.onLikeClicked(feedItem, this)
            }
        }

        flipButton.setOnClickListener {
            actionHandler.onShareItem(feedItem, itemView)
        }

        overflowButton.setOnClickListener {
            actionHandler.onOverflowMenu(feedItem, it, itemView, false, false)
        }
    }

    /**
     * Delegates to bindValidItem, so the valid item's date is used.
     */
    fun bind(packageItem: ItemPackageItem<out ValidItem<FeedItem>>) {
        bindValidItem(packageItem.item)
    }

    fun bindItem(item: FeedItem, dateCreated: Long? = null) {
        feedItem = item
        val showLikeIcon = !FlipboardManager.instance.user.isLikingDisabled()
        // Null when the user has liking disabled or the item provides no itemForFlipboardLike.
        likeItem = if (showLikeIcon) feedItem.itemForFlipboardLike else null
        if (likeItem != null) {
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(likeItem?.isLiked() ?: false)
        } else {
            likeButton.visibility = View.GONE
        }

        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (showDate) View.VISIBLE else View.GONE
        if (showDate) {
            // An explicit dateCreated wins over the item's own date even when it is not positive.
            // For example, passing 0 yields null and clears the text instead of falling back to
            // item.dateCreated.
            val date = (dateCreated ?: item.dateCreated).takeIf { it > 0 }
            timestampView.text = date?.let {
                formatAge(it, itemView.context, false)
            }
        }
    }

    /**
     * The valid item's dateCreated overrides the legacy item's date.
     */
    fun bindValidItem(item: ValidItem<FeedItem>) {
        bindItem(item.legacyItem, item.dateCreated)
    }

    private fun updateLikeIcon(liked: Boolean) {
        // The liked icon is used as loaded. The unliked icon is mutated first so its color filter
        // does not spread to other drawables sharing the same state.
        val likeIcon = if (liked) {
            likeButton.context.getDrawableCompat(R.drawable.ic_like_filled)
        } else {
            likeButton.context.getDrawableCompat(R.drawable.ic_like).mutate().apply {
                val sourceColorFilter = ColorUtils.createColorFilter(tintColor)
                setColorFilter(sourceColorFilter)
            }
        }
        likeButton.setImageDrawable(likeIcon)
    }
}
