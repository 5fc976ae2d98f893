/*
 * Builds a followers screen for one user: it inflates the layout, wires a FollowersAdapter into
 * the RecyclerView and switches between the list and an empty-state panel. Paging is driven by the
 * adapter. The loading row added at the end of init calls loadFollowers when bound, and each
 * response appends a page. That page ends with the loading row again or, on the last page, with a
 * follower-count row. A separate commentary lookup fills in the adapter's follower count, and
 * pageKey carries the cursor from one response to the next request.
 */
package flipboard.gui.followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableResIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.bindString
import flipboard.gui.section.SectionLauncher
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.SocialActions

class FollowersList(private val context: Context, private val userId: String, entityLabel: String?) {
    private var pageKey: String? = null
    val contentView = LayoutInflater.from(context).inflate(LayoutRes.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById(IdRes.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = contentView.findViewById(IdRes.followers_list_empty_state_icon)
    private val emptyStateTitle: TextView = contentView.findViewById(IdRes.followers_list_empty_state_title)
    private val emptyStateDescription: TextView = contentView.findViewById(IdRes.followers_list_empty_state_description)
    private val emptyStateButton: TextView = contentView.findViewById(IdRes.followers_list_empty_state_button)
    private val followersRecyclerView: RecyclerView = contentView.findViewById(IdRes.followers_list_recyclerview)
    private val shareSubject: String by context.bindString(StringRes.followers_share_subject)
    private val shareTitle: String by context.bindString(StringRes.followers_share_title)
    private val adapter = FollowersAdapter()
    /**
     * Set in init by comparing userId with the manager's current user uid. It selects the own-list
     * empty state with a share button and turns on the plain count wording in the adapter.
     */
    private val isOwnList: Boolean
    /**
     * Called with true only from onError, where an empty adapter means nothing loaded, so the
     * error panel shows, with offline wording when no connection is reported. False comes after a
     * page and shows the empty panel that fits whose list it is.
     */
    private fun updateEmptyState(hadItems: Boolean) {
        if (adapter.isEmptyState) {
            if (hadItems) {
                // Loading failed
                emptyStateIcon.setImageResource(DrawableResIds.ic_followers_error)
                emptyStateTitle.setText(if (FlipboardManager.instance.ioClient.hasConnection())  StringRes.followers_load_error else  StringRes.followers_load_error_offline)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isOwnList) {
                emptyStateIcon.setImageResource(DrawableResIds.ic_followers_empty)
                emptyStateTitle.setText(StringRes.followers_empty_own_title)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(DrawableResIds.ic_followers_empty)
                emptyStateTitle.setText(StringRes.followers_empty_title)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }
            emptyStateContainer.visibility = View.VISIBLE
            followersRecyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            followersRecyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadFollowers() {
        val followers = FlipboardManager.instance.flapClient.network.getFollowers(userId, pageKey)
        // The request is subscribed on an IO thread and observed on the main thread. doFinally
        // clears loadMorePending after success or error, so a later bind of the loading row can
        // try again.
        followers.subscribeOnIo().observeOnMainThread().doFinally { adapter.loadMorePending = false }.subscribe(object : AdSubscriber<UserListResult>() {
            override fun onError(e: Throwable) {
                updateEmptyState(true)
            }

            override fun onNext(result: UserListResult) {
                val users = result.items
                if (users != null && users.isNotEmpty()) {
                    pageKey = result.pageKey
                    // A non-null pageKey means more pages follow, so the loading row is kept at
                    // the end. Null marks the last page, which ends with the follower-count row
                    // and no loading row. An empty or null page appends nothing.
                    if (pageKey != null) {
                        adapter.appendItems(users, true)
                    } else {
                        val followerCountRow = FeedSectionLink()
                        followerCountRow.subhead = "magazineFollowerCount"
                        val rowsToAppend: MutableList<FeedSectionLink> = ArrayList(users)
                        rowsToAppend.add(followerCountRow)
                        adapter.appendItems(rowsToAppend, false)
                    }
                }
                updateEmptyState(false)
            }
        })
    }

    init {
        emptyStateButton.setOnClickListener { v: View? ->
            SocialActions.showShareDialog(context, shareSubject, shareTitle, null)
        }
        followersRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        followersRecyclerView.adapter = adapter
        isOwnList = userId == FlipboardManager.instance.user.uid
        adapter.showFollowersCount = isOwnList
        adapter.entityLabel = entityLabel
        adapter.sectionClickListener = { sectionLink: FeedSectionLink ->
            SectionLauncher.fromSectionLink(sectionLink).startActivityForSection(context, "followers_list")
        }
        adapter.loadMoreCallback = { this.loadFollowers() }
        // Looks up a single commentary item by this id, and the result is used only if its first
        // item carries the same id.
        val itemId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentaryResults(listOf(itemId)) { result: CommentaryResult ->
            if (result.items?.isNotEmpty() == true) {
                val item = result.items[0]
                if (itemId == item.id) {
                    // The count leaves out authorFollowerCount: 120 subscribers with 20 author
                    // followers shows 100. The refresh is posted to the RecyclerView's queue, so
                    // it runs later on the UI thread.
                    adapter.followerCount = item.subscribersCount - item.authorFollowerCount
                    followersRecyclerView.post { adapter.notifyDataSetChanged() }
                }
            }
        }
        // Runs last, after every callback is set. It inserts only the loading row, whose first
        // bind starts the first loadFollowers request.
        adapter.appendItems(emptyList(), true)
    }
}
