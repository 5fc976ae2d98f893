/*
 * A list adapter for the notifications screen that turns typed rows into header, loading,
 * network-error and notification views. setItems replaces the rows, and updateNewestReadTimestamp
 * moves a read mark forward; both trigger a redraw. getView picks a layout by row type and reuses
 * recycled views through holders kept in the view tag. For notification rows it shows or hides
 * media, badge, reply and follow controls by the notification's type string. Binding the loading
 * row asks the feed updater for more notifications, and rows newer than the read mark get an
 * unread indicator.
 */
package flipboard.gui.notifications

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.core.R
import app.util.getThemeColor
import app.util.long
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.AppPreferences
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import android.text.format.DateUtils
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager

class NotificationsAdapter(val context: Context) : BaseAdapter() {

    private val items = ArrayList<ListItem>()

    /**
     * The read mark is read and written through a delegate over the settings preferences, not held
     * only in this object.
     */
    private val newestReadTimestampStore = AppPreferences.settingsPreferences.long()
    private var newestReadNotificationTimestamp by newestReadTimestampStore

    override fun getItem(position: Int): ListItem {
        return items[position]
    }

    /**
     * The rows are copied into the adapter's own list, so later changes to the caller's list don't
     * show until setItems is called again.
     */
    fun setItems(newItems: List<ListItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun updateNewestReadTimestamp(timestamp: Long) {
        // The mark only moves forward. With a mark of 100, an update to 90 or 100 is ignored and
        // causes no redraw.
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            notifyDataSetChanged()
        }
    }

    public override fun getCount(): Int {
        return items.size
    }

    public override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * getItemViewType returns the row's type unchanged, so every row type must fall in 0 to 4 for
     * view recycling to work.
     */
    public override fun getViewTypeCount(): Int {
        return 5
    }

    public override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Only type 0 rows can be clicked. Headers, loading rows, error rows and every other type are
     * disabled.
     */
    public override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) == 0
    }

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val itemType = item.type

        // Type 1 is a header, type 2 is loading and type 4 is a network error. Every other type,
        // including 0 and 3, is bound as a notification row.
        when (itemType) {
            // section header
            1 -> {
                val holder: HeaderViewHolder
                val view = if (convertView != null) {
                    // A recycled view of this type already carries its holder in the tag, so no
                    // lookups are repeated.
                    holder = convertView.tag as HeaderViewHolder
                    convertView
                } else {
                    val newView = LayoutInflater.from(context).inflate(R.layout.setting_list_item_section, parent, false) as FLTextView
                    holder = HeaderViewHolder(newView)
                    newView.tag = holder
                    newView
                }
                holder.titleView.text = item.label
                return view
            }
            // loading row; requests more notifications when shown
            2 -> {
                val notifications = FlipboardManager.instance.user.notificationsSection
                // More notifications are requested only when the section exists and already has
                // items.
                if (notifications != null && notifications.hasItems) {
                    FeedSectionUpdater.loadMore(notifications)
                }

                return if (convertView != null) {
                    convertView
                } else {
                    LayoutInflater.from(context).inflate(R.layout.row_loading, parent, false)
                }
            }
            // network error row
            4 -> {
                return convertView ?: LayoutInflater.from(context).inflate(R.layout.row_network_error, parent, false)
            }
            else -> {
                val notification = item.item
                val holder: NotificationViewHolder
                val view = if (convertView != null) {
                    holder = convertView.tag as NotificationViewHolder
                    // The media view is reset before reuse so the previous row's image doesn't
                    // show while the new one loads.
                    holder.mediaView.reset()
                    convertView
                } else {
                    val newView = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
                    holder = NotificationViewHolder(newView)
                    newView.tag = holder
                    newView
                }

                val notificationType = notification.notificationType
                // Each branch sets all four controls, because a recycled row may still hold the
                // visibility left by a different notification type.
                if (notificationType == NotificationType.TYPE_COMMENT.typeName) {
                    holder.mediaView.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.COMMENT)
                    holder.followButton.visibility = View.GONE
                    val referredByItems = notification.referredByItems
                    if (referredByItems != null && referredByItems.isNotEmpty()) {
                        holder.replyButton.visibility = View.VISIBLE
                        // The reply button opens the first referred-by item, so it is shown only
                        // when that list has at least one entry.
                        holder.replyButton.setOnClickListener(ReferredByClickListener(referredByItems, this, notification))
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (notificationType == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    holder.mediaView.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    val sectionLinks = notification.sectionLinks
                    if (sectionLinks != null && !sectionLinks.isEmpty()) {
                        holder.followButton.visibility = View.VISIBLE
                        // The follow button targets only the first section link, turned into a
                        // section through the user.
                        holder.followButton.setSection(FlipboardManager.instance.user.getOrCreateSectionForLink(sectionLinks[0]))
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (notificationType == NotificationType.TYPE_ADD.typeName || notificationType == NotificationType.TYPE_RETWEET.typeName) {
                    holder.mediaView.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (notificationType == NotificationType.TYPE_LIKE.typeName) {
                    holder.mediaView.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.mediaView.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }
                val referredByItems = notification.referredByItems
                // The image is taken from the first referred-by item. If there is none, the
                // content image is fitted to a square of the avatar size.
                var imageUrl: String? = if (referredByItems != null && !referredByItems.isEmpty()) referredByItems[0].getImageUrl() else null
                val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size)
                if (imageUrl == null) {
                    imageUrl = notification.contentImage?.getBestFitUrl(avatarSize, avatarSize)
                }

                // Media appears only if its branch made it visible and a URL was found. Otherwise
                // it is hidden, so a comment or followYou row never shows media.
                if (holder.mediaView.visibility == View.VISIBLE && imageUrl != null) {
                    ImageManager.createBuilder(context).load(imageUrl).into(holder.mediaView)
                } else {
                    holder.mediaView.visibility = View.GONE
                }

                ImageManager.createBuilder(context)
                        .circleCrop()
                        .placeholder(R.drawable.placeholder_avatar)
                        .loadImage(notification.authorImage)
                        .intoImageView(holder.avatarView)

                // The text is the notification text with the author's name set in bold, then a
                // space and the relative time in the tertiary text color.
                val description = SpannableStringBuilder(notification.text ?: "")
                FLTextUtil.applyTypeface(description, notification.authorDisplayName, FlipboardManager.instance.getTypefaceByName("bold"))
                // dateCreated is in seconds and is scaled to milliseconds, so 1000 s becomes
                // 1,000,000 ms.
                FLTextUtil.appendColorSpan(description, " " + DateUtils.getRelativeTimeSpanString(context, notification.dateCreated * DateUtils.SECOND_IN_MILLIS, true).toString(), context.getThemeColor(R.attr.textTertiary))

                holder.textView.text = description
                holder.titleView.setTextAndVisibility(notification.contentTitle)
                // With a read mark of 500, a row created at 600 shows the indicator and one
                // created at 500 does not. INVISIBLE keeps the indicator's layout space.
                holder.indicatorView.visibility = if (notification.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE

                return view
            }
        }
    }

    /**
     * Caches the header's title view so recycled header rows skip the lookup.
     */
    class HeaderViewHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.title) as TextView
    }

    /**
     * Caches each child view of a notification row once, when the row is inflated.
     */
    class NotificationViewHolder(view: View) {
        val avatarView: ImageView = view.findViewById(R.id.row_notification_author_avatar) as ImageView
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge) as AttributionBadgeView
        val titleView: TextView = view.findViewById(R.id.row_notification_title_text) as TextView
        val textView: TextView = view.findViewById(R.id.row_notification_text) as TextView
        val mediaView: FLMediaView = view.findViewById(R.id.row_notification_item_image) as FLMediaView
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById(R.id.row_notification_follow_button) as FollowButton

        init {
            // Every follow tap from this list is tagged with the source "notification_list".
            followButton.from = "notification_list"
        }
    }

    /**
     * getView matches each typeName against the notification's type string. follow and
     * acceptedYourInvite have no branch of their own and get the default layout.
     */
    enum class NotificationType(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet")
    }
}
