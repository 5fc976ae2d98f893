/*
 * Backs a RecyclerView of follower rows with one list that mixes real section links and two marker
 * rows, told apart by their subhead text: a shared loading row and a follower-count row. Callers
 * push pages through appendItems, which keeps the loading row last. Binding that row fires
 * loadMoreCallback once, until loadMorePending is cleared. Clicks on ordinary rows go to
 * sectionClickListener. The count row reads followerCount, showFollowersCount and entityLabel at
 * bind time, so a change to them only shows after a rebind.
 */
package flipboard.gui.followers

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableResIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.util.StringFormatter
import app.util.setTextAndVisibility
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.gui.bindStringFromView
import flipboard.model.FeedSectionLink
import flipboard.util.ImageManager

internal class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private inner class FollowerCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.followers_list_count_row, parent, false)) {
        private val followersCountTextView: TextView by bindView(IdRes.followers_list_count_text)
        private val followersSingularLabel: String by itemView.bindStringFromView(StringRes.followers_count_one)
        private val followersPluralLabel: String by itemView.bindStringFromView(StringRes.followers_count_many)
        private val followersCountLabel: String by itemView.bindStringFromView(StringRes.followers_count_many_with_label)
        private val followersUnnamedLabel: String by itemView.bindStringFromView(StringRes.followers_count_one_with_label)

        /**
         * With showFollowersCount, the plural string is formatted with the count for any value but
         * 1 (for example 0 or 5), and the singular string is used as is. Otherwise the label, or
         * "user" when it is null, is formatted in as well, and for exactly 1 only the label is
         * passed.
         */
        fun bind(entityLabel: String?, showFollowersCount: Boolean, followerCount: Int) {
            val followerCountString: String
            followerCountString = if (showFollowersCount) {
                if (followerCount != 1) {
                    StringFormatter.format(followersPluralLabel, followerCount)
                } else {
                    followersSingularLabel
                }
            } else {
                val label = entityLabel ?: "user"
                if (followerCount != 1) {
                    StringFormatter.format(followersCountLabel, followerCount, label)
                } else {
                    StringFormatter.format(followersUnnamedLabel, label)
                }
            }
            followersCountTextView.text = followerCountString
        }
    }

    private inner class SectionLinkViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.followers_list_item, parent, false)) {
        private var sectionLink: FeedSectionLink? = null
        private val titleTextView: UsernameTextView by bindView(IdRes.followers_list_item_title)
        private val descriptionTextView: TextView by bindView(IdRes.followers_list_item_description)
        private val avatarImageView: ImageView by bindView(IdRes.followers_list_item_avatar)

        init {
            // The listener is set once per holder and reads the link from the latest bind, so a
            // recycled holder opens the row it currently shows.
            itemView.setOnClickListener {
                if (sectionLink != null) {
                    sectionClickListener?.invoke(sectionLink!!)
                }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            this.sectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextAndVisibility(sectionLink.description)
            ImageManager.createBuilder(avatarImageView.context)
                    .circleCrop()
                    .placeholder(DrawableResIds.avatar_placeholder)
                    .load(sectionLink.image)
                    .into(avatarImageView)
        }
    }

    private inner class EmptyStateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.followers_list_loading_row, parent, false)) {
        fun invokeLoadMore() {
            // Stops repeated binds of the loading row, such as after scrolling, from starting
            // overlapping loads. The flag is cleared by appendItems or by the owner of the
            // callback.
            if (loadMorePending) {
                return
            }
            val callback = loadMoreCallback ?: return
            loadMorePending = true
            callback.invoke()
        }
    }

    private val items: MutableList<FeedSectionLink> = ArrayList()
    /**
     * A single shared marker that sits at the end while more pages may exist. Its subhead is set
     * in init, so getItemViewType maps it to type 0.
     */
    private val loadingRow = FeedSectionLink()
    var loadMorePending = false
    var sectionClickListener: ((FeedSectionLink) -> Unit)? = null
    var loadMoreCallback: (() -> Unit)? = null
    var followerCount = 0
    var showFollowersCount = true
    var entityLabel: String? = "user"

    /**
     * Clears the pending flag, drops a trailing loading row, inserts the new rows after the
     * existing ones and re-adds the loading row when asked, notifying each change. For example,
     * with 20 links plus the loading row and 20 new links, row 20 is removed, the links fill
     * positions 20 to 39 and the loading row lands at 40.
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, showLoadingRow: Boolean) {
        loadMorePending = false
        if (items.isNotEmpty() && items[items.size - 1] == loadingRow) {
            val toRemove = items.size - 1
            items.removeAt(toRemove)
            notifyItemRemoved(toRemove)
        }
        val insertPosition = items.size
        if (listToAppend.isNotEmpty()) {
            items.addAll(listToAppend)
            notifyItemRangeInserted(insertPosition, listToAppend.size)
        }
        if (showLoadingRow) {
            items.add(loadingRow)
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * True when the list is empty or holds only the loading row, which covers the time before the
     * first page arrives.
     */
    val isEmptyState: Boolean
        get() {
            if (itemCount == 0) {
                return true
            }
            return itemCount == 1 && items[0] === loadingRow
        }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The row type comes from the subhead text: 0 for the loading row, 1 for the follower-count
     * row and 2 for any other link. onCreateViewHolder and onBindViewHolder use the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].subhead) {
            "loadingRow" -> 0
            "magazineFollowerCount" -> 1
            else -> 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> EmptyStateViewHolder(parent)
            1 -> FollowerCountViewHolder(parent)
            else -> SectionLinkViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Binding the loading row starts the next page load. Binding it again does not start
            // another load until the pending request has ended.
            0 -> (holder as EmptyStateViewHolder).invokeLoadMore()
            1 -> (holder as FollowerCountViewHolder).bind(entityLabel, showFollowersCount, followerCount)
            2 -> (holder as SectionLinkViewHolder).bind(items[position])
        }
    }

    init {
        loadingRow.subhead = "loadingRow"
    }
}
