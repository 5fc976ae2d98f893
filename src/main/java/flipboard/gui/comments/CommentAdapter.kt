/*
 * Turns a feed item and its commentary results into one flat list of display rows for a
 * RecyclerView, then binds each row to a view holder chosen by the row's type. rebuildDisplayList
 * clears displayList and fills it again from feedItem and resultItems, and most user actions
 * (expanding a thread, fetching remaining comments, deleting or blocking) change that state,
 * rebuild and notify. The expandedItems and expandedHiddenItems sets survive rebuilds, so rows a
 * user has opened stay open. Network calls run on the IO scheduler and their results are handled
 * on the main thread before the list is touched.
 */
package flipboard.gui.comments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.usage.UsageLogger
import app.util.DisplayUtil
import app.util.StringFormatter
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.gui.comments.viewholder.HiddenCommentOverflowViewHolder
import flipboard.gui.comments.viewholder.RelatedMagazinesHolder
import flipboard.gui.comments.viewholder.RemainderViewHolder
import flipboard.gui.comments.viewholder.ReplyToThreadHolder
import flipboard.gui.comments.viewholder.ThreadOverflowHolder
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.bindToView
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

/**
 * The adapter is also the listener for its own holders (likes, votes, thread and comment overflow
 * taps), so holder callbacks land back here and change the display list.
 */
class CommentAdapter(private val commentsView: CommentsView,
        context: Context,
        private val section: Section,
        private var feedItem: FeedItem,
        private var resultItems: List<CommentaryResult.Item>,
        private val commentaryHandler: CommentaryHandler,
        private var socialSource: String?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentaryViewHolder.LikeListener,
        ThreadOverflowHolder.ThreadOverflowListener, RemainderViewHolder.RemainderClickListener,
        CommentViewHolder.VoteListener, HiddenCommentOverflowViewHolder.HiddenCommentOverflowListener {
    /**
     * Created once from the constructor context and shared by every onCreateViewHolder call.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // Items currently displayed, in order
    private val displayList: ArrayList<CommentListItem> = ArrayList()

    /**
     * Holder of the header while it is attached to the window.
     */
    private var headerHolder: CommentaryViewHolder? = null

    // Only show the first thread unless the full thread was requested or the first result item has no comments
    private var showTopComments = true

    // Labels for the comment options dialog
    private val flagInappropriateLabel = context.resources.getString(R.string.flag_inappropriate)
    /**
     * These labels are read once at construction; blockUserLabel is a format string that
     * showCommentOptions fills with the comment author's display name.
     */
    private val removeCommentLabel = context.resources.getString(R.string.action_sheet_remove_comment)
    private val blockUserLabel = context.resources.getString(R.string.block_user_with_name)

    // a LinkedHashSet maintains insertion order of results
    private val expandedItems = LinkedHashSet<CommentaryResult.Item>()
    /**
     * Holds result items whose hidden comments the user chose to reveal; it is only consulted for
     * items already in expandedItems, which hold the result items whose full comment list was
     * requested.
     */
    private val expandedHiddenItems = LinkedHashSet<CommentaryResult.Item>()
    /**
     * Maps each comment to the result item that owns it, so deleteComment can find the list the
     * removed comment must leave; entries are added on each rebuild and are not cleared by
     * rebuildDisplayList.
     */
    private val commentToItemMap = LinkedHashMap<Commentary, CommentaryResult.Item>()

    /**
     * The display list is built here without any notify call, since no observer can be registered
     * before construction finishes.
     */
    init {
        rebuildDisplayList()
    }

    /**
     * Returns 0 instead of the creation date when the caption is hidden from the attribution or
     * the item has no plain text.
     */
    fun getAttributionDate(): Long {
        // Don't show the attribution date if the caption was copied into the attribution
        val shouldShowAttributionDate = !feedItem.hideCaptionInAttribution && !feedItem.plainText.isNullOrEmpty()
        return if (shouldShowAttributionDate) {
            feedItem.dateCreated
        } else 0L
    }

    /**
     * Includes the header row, so the count is at least 1 once the list has been built.
     */
    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * The enum ordinal is the view type; onCreateViewHolder turns it back into the enum with
     * values()[viewType], so both sides depend on the enum order staying the same.
     */
    override fun getItemViewType(position: Int): Int {
        return displayList[position].type.ordinal
    }

    /**
     * Ids are just positions, so an id follows the slot rather than the comment when rows are
     * inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Position 0 is the LocalCommentaryHeaderItem that rebuildDisplayList always adds first, which
     * is why the cast to CommentaryViewHolder holds here.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentaryViewHolder
        }
    }

    /**
     * Clearing the reference when the header scrolls off makes updateHeader a no-op until it comes
     * back.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    /**
     * Refreshes the footer of the attached header, if any.
     */
    fun updateHeader() = headerHolder?.refreshFooter()

    /**
     * Walks the list backwards, so when several reply rows refer to the same feed item the
     * position of the last one is returned.
     */
    fun indexOfFeedItem(feedItem: FeedItem): Int {
        val iterator = displayList.listIterator(displayList.size)
        while (iterator.hasPrevious()) {
            val item = iterator.previous()
            if (item is CommentReplyItem && item.replyItem == feedItem) {
                // After previous() the iterator sits before the returned element, so nextIndex()
                // equals that element's index in displayList.
                return iterator.nextIndex()
            }
        }
        return RecyclerView.NO_POSITION
    }

    /**
     * Sets the commentary list for this view and rebuilds the display list.
     *
     * @param item       the feed item that is viewed
     * @param commentary the list of commentary items, corresponding to the specified feed item
     */
    fun setData(item: FeedItem, commentary: List<CommentaryResult.Item>, socialSource: String?) {
        // Unlike refreshCommentary this rebuilds without calling notifyDataSetChanged, so the
        // RecyclerView only sees the new rows once something notifies it.
        this.feedItem = item
        this.resultItems = commentary
        this.socialSource = socialSource
        rebuildDisplayList()
    }

    /**
     * Switches from the first thread only to every thread; showTopComments is never set back to
     * true by this class.
     */
    override fun showFullThread() {
        showTopComments = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    /**
     * Updates the list in place with ranged notifications instead of a full rebuild; adding the
     * result item to expandedHiddenItems first makes later rebuilds list these hidden comments
     * inline instead of showing the overflow row again.
     */
    override fun onHiddenCommentOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        expandedHiddenItems.add(resultItem)
        // The index is taken before removal and reused for the insert. For example, an overflow
        // row at 7 with three hidden comments is removed at 7, and the comments then fill
        // positions 7 to 9.
        val listPosition = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(listPosition)
        val comments = hiddenCommentOverflow.hiddenCommentsList
        // Insert the hidden comments where the overflow item was
        displayList.addAll(listPosition, hiddenCommentOverflow.hiddenCommentsList.map {
            // Hidden comments are shown flat at nesting level 0, each as its own parent, and the
            // non-null item was filled in by rebuildDisplayList.
            CommentReplyItem(it, resultItem.item!!, 0, it)
        })
        val count = comments.size
        notifyItemRangeInserted(listPosition, count)
        UsageLogger.buildItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
                .set("number_items", count)
                .submit()
    }

    /**
     * Replaces the comments of the result item with the fetched ones and removes the overflow item for it.
     *
     * @param resultItem the resultItem that owns the overflow comment
     * @param comments   the fetched comments
     */
    fun addHiddenComments(resultItem: CommentaryResult.Item, comments: List<Commentary>) {
        // Filter out comments from blocked users
        val filteredComments = comments.filter {
            // Comments from blocked users are dropped before they replace the result item's
            // commentary, so they are neither shown nor stored.
            !FlipboardManager.instance.user.isUserBlocked(it.userid)
        }
        // Replacing the list in place changes the shared CommentaryResult.Item, so every later
        // rebuild sees the fetched comments.
        resultItem.commentary.clear()
        resultItem.commentary.addAll(filteredComments)
        // Marking the item expanded stops addItemEntries from adding a CommentOverflowItem for it
        // again and lets its hidden comments be offered.
        expandedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * The liked flag is not used; SocialActions.handleLikeButton works on the adapter's feedItem.
     */
    override fun onLikeChanged(activity: FlipboardActivity, liked: Boolean) {
        SocialActions.handleLikeButton(feedItem, activity, section, "social_card")
    }

    /**
     * Fetches all comments of the tapped result item and swaps them in through addHiddenComments,
     * showing the holder's progress bar while the request runs.
     */
    override fun onRemainderClick(commentOverflowHolder: RemainderViewHolder) {
        // Get the result item to post to
        val resultItem = commentOverflowHolder.resultItem
        if (resultItem == null) return
        val item = resultItem.item
        if (item == null) return
        // The item is marked expanded before the request so the overflow row is not shown again by
        // a rebuild in the meantime; the error path removes it again.
        expandedItems.add(resultItem)
        commentOverflowHolder.progressBar.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient.network.getComments(item.id)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { commentaryResult: CommentaryResult ->
                    val commentary = commentaryResult.items[0].commentary
                    addHiddenComments(resultItem, commentary)
                }
                .doOnError {
                    // Undoing the expansion and rebuilding brings the overflow row back so the
                    // user can try again.
                    expandedItems.remove(resultItem)
                    refreshCommentary()
                }
                .doFinally(HideOverflowRunnable(commentOverflowHolder))
                .subscribe(AdSubscriber())
    }

    /**
     * Each row class decides which holder binding runs; the casts are valid because
     * onCreateViewHolder builds the matching holder for that row's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = displayList[position]
        if (item is LocalCommentaryHeaderItem) {
            val header = holder as CommentaryViewHolder
            header.bindFeedItem(item.section, item.item)
        } else if (item is GlobalCommentaryHeaderItem) {
            val sectionHeader = holder as CommentaryViewHolder
            sectionHeader.bindCommentary(item.commentaryResultItem)
        } else if (item is QuoteItem) {
            val commentHolder = holder as CommentViewHolder
            commentHolder.bind(item.quote, item.replyItem, item.replyIndex)
            commentHolder.onMoreClick = { showCommentOptions(commentHolder) }
        } else if (item is ReplyToThreadButtonItem) {
            val replyToThreadButton = holder as ReplyToThreadHolder
            replyToThreadButton.bind(item.feedItem, commentaryHandler, item.replyCount, item.expanded)
        } else if (item is ThreadOverflowItem) {
            val threadOverflow = holder as ThreadOverflowHolder
            threadOverflow.bind(item.threadIndex)
        } else if (item is CommentReplyItem) {
            val commentHolder = holder as CommentViewHolder
            commentHolder.bind(item.displayComment, item.replyItem, item.replyIndex, item.replyComment)
            commentHolder.onMoreClick = { showCommentOptions(commentHolder) }
        } else if (item is CommentOverflowItem) {
            val overflowHolder = holder as RemainderViewHolder
            overflowHolder.bind(item.resultItem, item.remainingCount)
        } else if (item is HiddenCommentOverflowItem) {
            val hiddenCommentOverflowHolder = holder as HiddenCommentOverflowViewHolder
            hiddenCommentOverflowHolder.bind(item)
        } else if (item is RelatedMagazinesItem) {
            (holder as RelatedMagazinesHolder).bind(item.relatedMagazineList, section, feedItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType and is a CommentListItemType ordinal.
        val type = CommentListItemType.values()[viewType]
        return when (type) {
            // Both header kinds share one layout and holder class; they differ only in how
            // onBindViewHolder binds them (feed item versus a commentary result item).
            CommentListItemType.LOCAL_COMMENTARY_HEADER, CommentListItemType.GLOBAL_COMMENTARY_HEADER -> {
                val commentaryHeader = inflater.inflate(R.layout.commentary_header, parent, false)
                CommentaryViewHolder(this, commentaryHeader)
            }
            // Comment and quote rows share a layout and CommentViewHolder, and both get the
            // comment options menu on bind.
            CommentListItemType.COMMENT, CommentListItemType.QUOTE -> {
                val commentView = inflater.inflate(R.layout.commentary_comment, parent, false)
                CommentViewHolder(commentaryHandler, this, commentView)
            }
            CommentListItemType.COMMENT_OVERFLOW -> {
                val remainderView = inflater.inflate(R.layout.commentary_comment_overflow, parent, false)
                RemainderViewHolder(this, remainderView)
            }
            CommentListItemType.HIDDEN_COMMENT_OVERFLOW -> {
                val hiddenCommentOverflow = inflater.inflate(HiddenCommentOverflowViewHolder.layout, parent, false)
                HiddenCommentOverflowViewHolder(this, hiddenCommentOverflow)
            }
            CommentListItemType.THREAD_OVERFLOW -> {
                val threadOverflowView = inflater.inflate(R.layout.commentary_thread_overflow, parent, false)
                ThreadOverflowHolder(this, threadOverflowView)
            }
            CommentListItemType.REPLY_TO_THREAD_BUTTON -> {
                val replyToThread = inflater.inflate(R.layout.commentary_reply_to_thread, parent, false)
                ReplyToThreadHolder(parent.context, replyToThread)
            }
            CommentListItemType.RELATED_MAGAZINES -> {
                val relatedMagsView = inflater.inflate(R.layout.commentary_related_magazines, parent, false)
                RelatedMagazinesHolder(relatedMagsView)
            }
        }
    }

    /**
     * Populates the display list with headers and items from the passed list of commentary items.
     */
    private fun rebuildDisplayList() {
        // Clearing first means every call starts from scratch; only expandedItems,
        // expandedHiddenItems, showTopComments and commentToItemMap carry over between builds.
        displayList.clear()
        displayList.add(LocalCommentaryHeaderItem(section, feedItem))
        // With no result items the list is just the header, with no thread overflow and no related
        // magazines.
        if (resultItems.isEmpty()) return
        resultItems.forEach {
            // Result items without their own feed item are given the viewed feedItem, which later
            // code relies on when it uses item!!.
            if (it.item == null) it.item = feedItem
            it.commentary.forEach { comment ->
                commentToItemMap[comment] = it
            }
        }

        // If the first result item has no entries that are comments (only shares, for example),
        // every thread is shown at once instead of showing only the first.
        resultItems[0].commentary?.run {
            // once set to false, this is not changed back to true
            if(filter { it.isComment }.isEmpty()) {
                showTopComments = false
            }
        }

        // The first result item is always listed without a global header, as the top level. The
        // others are listed, each under a GlobalCommentaryHeaderItem, only when showTopComments is
        // false.
        resultItems.forEachIndexed { index, it ->
            // Only add quoted item if this is top-level of comment stack
            if (index == 0) {
                addItemEntries(it, true)
            } else if (!showTopComments) {
                displayList.add(GlobalCommentaryHeaderItem(it))
                addItemEntries(it, false)
            }
        }

        // Add comment overflow item if there are more than the top-level threads
        if (showTopComments && resultItems.size > 1) {
            // The count excludes the first thread: with four result items the overflow row
            // announces three more threads.
            displayList.add(ThreadOverflowItem(resultItems.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                    .submit()
        }

        // Add the related magazines, if any
        val shareMagazines = getShareMagazines()
        // Related magazines come last, after all threads and the thread overflow row.
        if (shareMagazines.isNotEmpty()) {
            displayList.add(RelatedMagazinesItem(shareMagazines))
        }
    }

    /**
     * Only shares in the first result item that link to a magazine section count; shares without
     * such a link are skipped by mapNotNull.
     */
    private fun getShareMagazines(): List<Magazine> {
        return if (resultItems.isNotEmpty()) {
            resultItems[0].commentary.filter { it.isShare }.mapNotNull { it.findMagazineSectionLink() }.map { Magazine(it) }.toList()
        } else listOf()
    }

    /**
     * Appends one result item's rows in this order: optional quote, visible comment trees,
     * remaining-comments overflow, hidden comments or their overflow, then the reply button.
     */
    private fun addItemEntries(item: CommentaryResult.Item, isTopLevelItem: Boolean) {
        // The quote shows the original item's text as a response row, only at the top level, only
        // for attribution tweets whose original differs from the viewed item, and not for retweet
        // text.
        val top = feedItem.findOriginal()
        // Only show the original text on the top level view if it's not a retweet
        if (isTopLevelItem && feedItem.isAttributionTweet() && top != feedItem && !feedItem.primaryItem.isRetweetText) {
            val comment = Commentary().apply {
                authorDisplayName = top.authorDisplayName
                text = top.plainText
                userid = top.userid
                dateCreated = top.dateCreated
                isResponse = true
                service = top.service
            }
            displayList.add(QuoteItem(comment, feedItem))
        }
        // Visible root comments are those marked as comments, not hidden and not from a blocked
        // user.
        var commentsList = item.commentary
            ?.filter { it.isComment && !it.hidden && !FlipboardManager.instance.user.isUserBlocked(it.userid) }
            ?: listOf()
        // Each root starts a tree at level 0 and is its own parent for display.
        commentsList.forEach { addCommentTree(it, item, 0, it) }
        // The shown-comment count includes every nested comment, hidden and blocked ones too,
        // since countTopLevelComments only filters on isComment. For example, a commentCount of 12
        // with 5 counted comments leaves 7 for the overflow row.
        val topLevelCommentCount = countTopLevelComments(item)
        val totalCommentCount = item.commentCount
        val remainingCommentCount = totalCommentCount - topLevelCommentCount
        // The remaining-comments row is only offered for "flipboard" items that have not already
        // been expanded by onRemainderClick.
        if ("flipboard".equals(feedItem.service) && !expandedItems.contains(item)) {
            if (remainingCommentCount > 0) {
                displayList.add(CommentOverflowItem(item, remainingCommentCount))
            }
        }
        item.commentary.filter { it.isComment && it.hidden }.let {

            // Hidden comments are only considered after the full list was fetched; until the user
            // taps the hidden overflow, one HiddenCommentOverflowItem stands in for all of them.
            if (expandedItems.contains(item) && it.isNotEmpty()) {
                if (!expandedHiddenItems.contains(item)) {
                    displayList.add(HiddenCommentOverflowItem(item, it))
                } else {
                    for (comment in it) {
                        displayList.add(CommentReplyItem(comment, item.item!!, 0, comment))
                    }
                }
            }
        }
        // The reply button is only added when the result item allows replies and the user is not
        // restricted; its count is the number of visible root comments, and its expanded flag is
        // true only for the top-level item.
        if (item.item?.canReply == true && !FlipboardManager.instance.user.isReplyRestricted) {
            displayList.add(ReplyToThreadButtonItem(item.item!!, commentsList.size, isTopLevelItem))
        }
    }

    /**
     * Finds the user's last comment and returns its list index. Returns RecyclerView.NO_POSITION if
     * there is none.
     */
    fun findLastAuthorCommentIndex(): Int {
        // Only CommentReplyItem rows are checked, and the match is by author display name against
        // the user's "flipboard" account; without that account the result is NO_POSITION.
        var lastCommentIndex = RecyclerView.NO_POSITION
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        if (account != null) {
            val iterator = displayList.listIterator(displayList.size)
            while (iterator.hasPrevious()) {
                val item = iterator.previous()
                if (item is CommentReplyItem) {
                    if (item.displayComment.authorDisplayName == account.displayName) {
                        lastCommentIndex = iterator.nextIndex()
                        break
                    }
                }
            }
        }
        return lastCommentIndex
    }

    /**
     * The vote is sent through SocialActions, logged with the given voteAction as method, then
     * stored on the comment so the next bind shows it.
     */
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialActions.vote(comment, vote)
        UsageLogger.buildItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                .set(UsageEvent.CommonEventData.method, voteAction)
                .submit()
        comment.userVoteState = vote
    }

    /**
     * Adds comment items by traversing the thread, each comment before its replies.
     *
     * @param commentary        Commentary node / root
     * @param resultItem        The item result item
     * @param recursionLevel    recursionLevel
     * @param parentDisplayItem parent display item to support replies
     */
    private fun addCommentTree(commentary: Commentary,
            resultItem: CommentaryResult.Item, recursionLevel: Int,
            parentDisplayItem: Commentary) {
        // Each comment is added before its replies, so a tree appears depth-first, top to bottom.
        displayList.add(CommentReplyItem(commentary, resultItem.item!!, recursionLevel, parentDisplayItem))
        commentToItemMap[commentary] = resultItem

        var displayItem: Commentary
        // Limit the nesting depth of replies
        if (recursionLevel <= 1) {
            // Only levels 0 and 1 look for replies, so the deepest shown level is 2 and deeper
            // replies are not listed. For root R with reply A that has reply B, the rows are (R,
            // 0, parent R), (A, 1, parent R) and (B, 2, parent B).
            commentary.referredByItems?.forEach {
                val nestedLevel = recursionLevel + 1
                // Level-1 replies inherit the root as their display parent, while level-2 replies
                // are given themselves.
                displayItem = if (nestedLevel == 1) parentDisplayItem else it
                addCommentTree(it, resultItem, nestedLevel, displayItem)
            }
        }
    }

    /**
     * Counts the comment itself plus every comment-type reply below it at any depth. For example,
     * a root with two replies, one of which has a reply, gives 4.
     */
    private fun countNestedComments(parent: Commentary): Int {
        var count = 1
        parent.referredByItems?.filter { it.isComment }?.forEach {
            count += countNestedComments(it)
        }
        return count
    }

    /**
     * Count all comments under a root that are directly related, including nested children
     *
     * @param root CommentaryResult item
     * @return A count of all nested comments
     */
    private fun countTopLevelComments(root: CommentaryResult.Item): Int =
            root.commentary.filter { it.isComment }.map {
                countNestedComments(it)
            }
                    .fold(0) { acc: Int, i: Int -> acc + i }

    /**
     * Used with doFinally, so the progress bar is hidden whether the fetch succeeds or fails.
     */
    private class HideOverflowRunnable(private val holder: RemainderViewHolder) : Action {
        override fun run() {
            holder.progressBar.visibility = View.GONE
        }
    }

    /**
     * The holder is put into its removing state at once and reset by RemoveCommentErrorHandler if
     * the request fails.
     */
    private fun deleteComment(activity: FlipboardActivity, holder: CommentViewHolder) {
        holder.setRemoving(true)
        FlipboardManager.instance.flapClient.network.removeComment(feedItem.socialId, holder.comment.id)
                .subscribeOnIo()
                .observeOnMainThread()
                .bindToView(commentsView)
                .doOnError(RemoveCommentErrorHandler(holder, activity))
                .doOnNext { flapObjectResult: FlapObjectResult<Map<String?, Any?>?> ->
                    val item = commentToItemMap[holder.comment]
                    // The comment is removed from its owning result item before the rebuild, so
                    // the new list no longer contains it, and the comments are then loaded again
                    // for the current social source.
                    item?.removeComment(holder.comment)
                    rebuildDisplayList()
                    notifyDataSetChanged()
                    commentsView.loadComments(socialSource)
                }
                .subscribe(AdSubscriber())
    }

    /** Shows the options available for the given comment. */
    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        // Each option's index is its position in the dialog; an option that is not offered keeps
        // -1, which never equals a clicked position.
        var deleteCommentIndex = -1
        var flagCommentIndex = -1
        var blockUserIndex = -1
        var copyCommentIndex = -1

        // Options are numbered in a fixed order: remove, block user, flag, copy. A deletable,
        // flaggable comment gets 0 to 3; a comment that is neither gets only copy at 0.
        var optionCount = 0
        if (holder.comment.canDelete) {
            deleteCommentIndex = optionCount++
        }
        if (SocialActions.canFlagComment(holder.comment)) {
            // Block and flag are always added together, flag directly after block, which is why
            // its label goes at blockUserIndex + 1.
            blockUserIndex = optionCount++
            flagCommentIndex = optionCount++
        }

        // always last
        copyCommentIndex = optionCount++

        val dialogItems = arrayOfNulls<CharSequence>(optionCount)
        if (deleteCommentIndex > -1) {
            dialogItems[deleteCommentIndex] = removeCommentLabel
        }
        if (blockUserIndex > -1) {
            dialogItems[blockUserIndex] = StringFormatter.format(blockUserLabel, holder.comment.authorDisplayName)
            dialogItems[blockUserIndex + 1] = flagInappropriateLabel
        }

        dialogItems[copyCommentIndex] = commentsView.resources.getString(R.string.copy_comment)

        val view = holder.itemView
        val context = view.context
        val activity = DisplayUtil.findActivity(context) as FlipboardActivity
        val dialog = AlertDialogFragment()
        // Every slot is filled because each counted option got a label, so requireNoNulls does not
        // throw here.
        dialog.setItems(dialogItems.requireNoNulls())
        // The listener gets the same indices used to build the labels, so a click maps back to the
        // right action.
        dialog.setListener(CommentOptionsListener(flagCommentIndex, holder, activity,
                deleteCommentIndex, blockUserIndex, copyCommentIndex))
        dialog.show(activity, "comment_options")
        return optionCount != 0
    }

    private fun blockUser(comment: Commentary) {
            // The block request is made for the comment's user id on the "flipboard" service; when
            // it completes, comments are loaded again without a social source so that user's
            // comments disappear.
            FlipboardManager.instance.flapClient.network.block(listOf(comment.userid),
                    "flipboard")
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .bindToView(commentsView)
                    .doOnComplete {
                        // Hide all comments by this user
                        commentsView.loadComments(null)
                    }
                    .subscribe(AdSubscriber())
    }

    /** Handles the option picked in the comment options dialog. */
    private inner class CommentOptionsListener(private val flagIndex: Int,
            private val holder: CommentViewHolder, private val activity: FlipboardActivity,
            private val removeIndex: Int,
            private val blockIndex: Int,
            private val copyIndex: Int
    ) : ActionDialogFragment() {
        /**
         * Positions are compared with each stored index in turn; flag opens the flag dialog,
         * remove asks for confirmation first, and block and copy act at once.
         */
        override fun onItemClick(clickedDialog: DialogFragment, position: Int) {
            if (position == flagIndex) {
                // After a comment is flagged through the flag dialog, its author is blocked as
                // well.
                val listener: SocialActions.FlagCommentListener = BlockUserCallback()
                SocialActions.showFlagCommentDialog(holder.comment, section, feedItem, activity.supportFragmentManager, listener, commentsView)
            } else if (position == removeIndex) {
                val dialog = AlertDialogFragment()
                dialog.setTitle(R.string.remove_comment_title)
                dialog.setMessage(R.string.remove_comment_message)
                dialog.setPositiveButton(R.string.remove_button)
                dialog.setNegativeButton(R.string.cancel_button)
                dialog.setListener(RemoveConfirmListener())
                dialog.show(activity.supportFragmentManager, "remove_comment")
            } else if (position == blockIndex) {
                blockUser(holder.comment)
            } else if (position == copyIndex) {
                DisplayUtil.copyToClipboard(commentsView.context, holder.comment.text)
            }
        }

        private inner class BlockUserCallback : SocialActions.FlagCommentListener {

            override fun onCommentFlagged() {
                blockUser(holder.comment)
            }
        }

        /**
         * Deletion only starts from the positive button of the confirmation dialog.
         */
        private inner class RemoveConfirmListener : ActionDialogFragment() {
            override fun onPositive(dialog: DialogFragment) {
                deleteComment(activity, holder)
            }
        }
    }

    /**
     * Resets the removing state of the comment and shows an error message when the removal fails.
     *
     * @param holder     the holder that contains the view for the comment that's being removed
     * @param activity   the activity that the user triggered the removal from
     */
    private class RemoveCommentErrorHandler(private val holder: CommentViewHolder, private val activity: FlipboardActivity) : Consumer<Throwable> {
        /**
         * The message is the generic error format filled with the remove button's word, shown
         * through the activity's message helper after the holder leaves its removing state.
         */
        override fun accept(t: Throwable) {
            holder.setRemoving(false)
            val genericError = activity.getString(R.string.error_short_title_format)
            val actionWord = activity.getString(R.string.remove_button)
            val msg = StringFormatter.format(genericError, actionWord)
            activity.messageHelper.showInfo(msg)
        }
    }

    /**
     * Rebuilds the list from the current commentary after the item's commentary changed, the
     * header's counts with it.
     */
    fun refreshCommentary() {
        // Unlike setData, this notifies the RecyclerView, so it suits changes made to resultItems
        // in place.
        rebuildDisplayList()
        notifyDataSetChanged()
    }
}
