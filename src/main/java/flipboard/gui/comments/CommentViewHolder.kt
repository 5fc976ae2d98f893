/*
 * Binds one Commentary to a recycled comment row and turns taps on that row into calls on a
 * CommentaryHandler or a VoteListener. Subviews and resource strings are looked up lazily on first
 * use. Each bind overwrites the comment, parent, reply item, thread position and every view's
 * state, so nothing from an earlier comment stays on the row. Vote taps update the toggles and the
 * actions text locally before reporting to the VoteListener. Reply taps set the handler's reply
 * target and focus its edit text. Because comment and replyItem are lateinit, bind must run before
 * any click listener fires.
 */
package flipboard.gui.comments

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.ColorUtils
import app.util.DisplayUtil
import app.util.getThemeColor
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import android.text.format.DateUtils
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import flipboard.util.SocialActions

/**
 * The view holder which maps [Commentary] to the commentary view's subviews.
 */
class CommentViewHolder(
    val commentaryHandler: CommentaryHandler,
    private val onVoteListener: VoteListener,
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Kept so the ClickableSpans and image loads below can resolve theme colors and resources
     * without reaching through itemView each time.
     */
    private val context: Context = itemView.context

    /**
     * Invoked when the "more" option in the actions text is clicked.
     */
    var onMoreClick: (() -> Unit)? = null

    /**
     * Each view is found on first access; the init block touches several of these, so those
     * lookups happen during construction.
     */
    private val avatarImageView : ImageView by lazy { itemView.findViewById(R.id.comment_avatar) }
    private val usernameTextView : TextView by lazy { itemView.findViewById(R.id.comment_author_name) }
    private val commentBodyTextView : TextView by lazy { itemView.findViewById(R.id.comment_body) }
    private val commentActionsTextView : TextView by lazy { itemView.findViewById(R.id.comment_actions_textview) }
    private val timestampTextView : TextView by lazy { itemView.findViewById(R.id.comment_timestamp) }
    private val commentResponseHeader : FLTextView by lazy { itemView.findViewById(R.id.comment_response_header) }
    private val upvoteToggle : FLChameleonToggleButton by lazy { itemView.findViewById(R.id.comment_upvote) }
    private val downvoteToggle : FLChameleonToggleButton by lazy { itemView.findViewById(R.id.comment_downvote) }
    private val serviceIconView : FLMediaView by lazy { itemView.findViewById(R.id.comment_service_icon) }
    private val commentActionsView : View by lazy { itemView.findViewById(R.id.comment_actions) }
    private val commentRemovingStatusView : View by lazy { itemView.findViewById(R.id.comment_removing_status) }
    private val commentRemovingProgressView : FLBusyView by lazy { itemView.findViewById(R.id.comment_removal_progress_view) }

    /**
     * Set in [bind], so this view holder can always assume that it has a current commentary set.
     */
    lateinit var comment : Commentary

    /**
     * Set in [bind]; the feed item that replies are posted to.
     */
    private lateinit var replyItem : FeedItem

    /**
     * Set in [bind]; the position in the commentary thread.
     */
    var threadPosition : Int = 0
        private set

    /**
     * The parent comment of [comment], if any.
     */
    private var parentComment : Commentary? = null

    private val replyString : String by lazy { itemView.context.getString(R.string.mention_mention_button_text) }
    private val separatorText : String by lazy { itemView.context.getString(R.string.comment_list_separator) }
    private val moreString : String by lazy { itemView.context.getString(R.string.more) }
    private val upvoteLabel : String by lazy { itemView.context.getString(R.string.commentary_actions_upvote_label) }
    private val downvoteLabel : String by lazy { itemView.context.getString(R.string.commentary_actions_downvote_label) }
    private val avatarSize : Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.comment_author_image_size) }
    private val indentBase : Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.comment_indent_base) }
    private val indentStep : Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.comment_indent_step) }

    init {
        (commentRemovingProgressView.indeterminateDrawable).setColorFilter(ColorUtils.resolveColorFilter(itemView.context, R.color.primary))

        // One listener is shared by the name and avatar views; it reads the comment field when
        // tapped, so it always uses the currently bound comment. If the author has no section
        // link, the tap does nothing.
        val commentProfileClickListener = View.OnClickListener {
            val sectionLink = comment.findAuthorSectionLink()
            sectionLink?.let {
                SectionLauncher.fromSectionLink(it)
                        .startActivityForSection(itemView.context, "social_card")
            }
        }
        usernameTextView.setOnClickListener(commentProfileClickListener)
        avatarImageView.setOnClickListener(commentProfileClickListener)

        // The two toggles are mutually exclusive: the opposite toggle is cleared first, then this
        // one is flipped from its state at tap time. If it was unchecked it becomes checked and UP
        // with "upvote" is reported; if it was checked it becomes NONE with "cancel_upvote".
        upvoteToggle.setOnClickListener {
            downvoteToggle.isChecked = false
            val wasUpvoted = upvoteToggle.isChecked
            val isUpvoted = !wasUpvoted
            upvoteToggle.isChecked = isUpvoted
            val commentVote = if (isUpvoted) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
            commentActionsTextView.text = buildVoteText(commentVote)
            onVoteListener.onVote(comment, commentVote, if (isUpvoted) "upvote" else "cancel_upvote")
        }

        // Mirrors the upvote handler. A checked upvote is cleared, and the downvote either becomes
        // DOWN ("downvote") or goes back to NONE ("cancel_downvote").
        downvoteToggle.setOnClickListener {
            upvoteToggle.isChecked = false
            val wasDownvoted = downvoteToggle.isChecked
            val isDownvoted = !wasDownvoted
            downvoteToggle.isChecked = isDownvoted
            val commentVote = if (isDownvoted) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
            commentActionsTextView.text = buildVoteText(commentVote)
            onVoteListener.onVote(comment, commentVote, if (isDownvoted) "downvote" else "cancel_downvote")
        }
    }

    /**
     * Each comment is indented more than its parents. The amount of indentation is determined by its depth
     * in the comment thread. When [position] == 0, we are at the top comment.
     */
    private fun indentForPosition(position: Int) : Int {
        // A linear step per depth level. If indentBase were 16px and indentStep 24px, position 2
        // would give 16 + 2 * 24 = 64px of start padding.
        return indentBase + (position * indentStep)
    }

    /**
     * Builds the text on this comment's "actions" section.
     */
    private fun buildFooterText() : SpannableStringBuilder {
        // Built fresh on every call. The spans capture this holder, so they read the comment,
        // parent and position as they are when tapped.
        val text = SpannableStringBuilder()
        // Add reply button, only for non-response comments and when the current user is not anonymous.
        if (!comment.isResponse) {
            val user = FlipboardManager.instance.user
            // Anonymous users get no reply link, and no separator ahead of "more".
            if (!user.isNotLoggedIn()) {
                FLTextUtil.appendClickable(text, replyString, object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        commentaryHandler.editText?.resetMentions()
                        val parent = parentComment
                        // A reply to a first-level comment that has a parent is redirected to the
                        // parent's thread, with a mention of this comment's author. Any other
                        // comment is replied to directly.
                        if (threadPosition == 1 && parent != null) {
                            commentaryHandler.editText?.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                            commentaryHandler.setReplyTarget(replyItem, parent)
                        } else {
                            commentaryHandler.setReplyTarget(replyItem, comment)
                        }
                        // When the handler has no edit text, the reply target is still set but no
                        // field is focused and no keyboard is shown.
                        commentaryHandler.editText?.let {
                            it.requestFocus()
                            DisplayUtil.showSoftKeyboard(itemView.context, it, SHOW_IMPLICIT)
                        }
                    }

                    // Drops the default link underline and applies the theme's action color, so
                    // the link reads as an action rather than a hyperlink.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = false
                        ds.color = context.getThemeColor(R.attr.commentActionColor)
                    }
                })
                text.append(separatorText)
            }
        }

        // Add "more" button.
        FLTextUtil.appendClickable(text, moreString, object : ClickableSpan() {
            override fun onClick(widget: View) {
                onMoreClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = context.getThemeColor(R.attr.commentActionColor)
            }
        })

        return text
    }

    /**
     * Builds the text under the upvote/downvote section.
     */
    private fun buildVoteText(vote: Commentary.CommentVote) : SpannableStringBuilder {
        // Appends the vote label after the footer links. For a logged-in user voting UP on a
        // non-response comment, this gives reply, separator, more, separator, then the bold upvote
        // label. NONE returns the footer alone.
        val text = buildFooterText()
        // Add separator
        if (vote != Commentary.CommentVote.NONE) {
            text.append(separatorText)
            FLTextUtil.appendTypeface(text, if (vote == Commentary.CommentVote.UP) upvoteLabel else downvoteLabel, FlipboardManager.instance.boldTypeface)
        }
        return text
    }

    /**
     * Grays out the comment when it is hidden.
     */
    private fun setHiddenAlpha(hidden: Boolean) {
        // The same alpha goes to the avatar, timestamp, name and body: 0.4 when hidden and fully
        // opaque otherwise. The vote toggles and actions text keep their alpha.
        val alpha = if (hidden) 0.4f else 1.0f
        avatarImageView.alpha = alpha
        timestampTextView.alpha = alpha
        usernameTextView.alpha = alpha
        commentBodyTextView.alpha = if (hidden) 0.4f else 1.0f
    }

    /**
     * Swaps the actions row for the removal status view and stops profile taps while a removal is
     * in progress. bind always resets this to false, because a recycled row may still be showing a
     * removal.
     */
    fun setRemoving(removing: Boolean) {
        avatarImageView.isClickable = !removing
        usernameTextView.isClickable = !removing
        commentRemovingStatusView.visibility = if (removing) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (removing) View.GONE else View.VISIBLE
    }

    private fun bindVoteState(vote: Commentary.CommentVote) {
        // Both toggles are set from the vote state, so NONE leaves both unchecked.
        upvoteToggle.isChecked = vote == Commentary.CommentVote.UP
        downvoteToggle.isChecked = vote == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(vote)
    }

    /**
     * Sets the comment associated with this item.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, position: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.threadPosition = position
        this.replyItem = replyItem

        // Clears any removing state left on this recycled row by an earlier comment.
        setRemoving(false)
        usernameTextView.text = comment.authorDisplayName

        // Only the start padding changes with depth. Top, end and bottom keep the values already
        // on the item view.
        itemView.setPaddingRelative(indentForPosition(position), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val defaultAvatar = SectionMetricFormatter.createDefaultAvatar(context, comment.authorDisplayName, avatarSize)
        // Clears the image first so a recycled row does not show the previous author's avatar
        // while the new one loads. A null or blank URL uses the generated default avatar straight
        // away.
        avatarImageView.setImageDrawable(null)
        val imageUrl = comment.authorImage?.image
        if (!imageUrl.isNullOrBlank()) {
            ImageManager.createBuilder(context)
                    .circleCrop()
                    .load(imageUrl)
                    .placeholderDrawable(defaultAvatar)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        val linkColor = context.getThemeColor(R.attr.commentLinkColor)
        val commentText = FLTextUtil.linkifySectionLinks(
            comment.text,
            comment.sectionLinks,
            null,
            null,
            "sectionLink",
            linkColor,
            null,
        )
        commentBodyTextView.text = commentText

        // A long press is enabled only if the comment can be deleted or flagged.
        itemView.isLongClickable = comment.canDelete || SocialActions.canFlagComment(comment)
        // dateCreated is in seconds and is scaled to milliseconds for DateUtils.
        val timeAgo = DateUtils.getRelativeTimeSpanString(context, comment.dateCreated * DateUtils.SECOND_IN_MILLIS, true)
        timestampTextView.text = timeAgo

        // Service icon
        val service = comment.service
        // The icon shows only for a non-null service other than "flipboard". When the config has
        // no icon URL, the view is still made visible but nothing new is loaded into it.
        val hasService = service != null && "flipboard" != service
        if (hasService) {
            val serviceIconURL = FlipboardManager.instance.getConfigService(comment.service).icon64URL
            if (serviceIconURL != null) {
                ImageManager.createBuilder(context)
                        .load(serviceIconURL)
                        .display(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasService) View.VISIBLE else View.GONE

        commentActionsTextView.text = buildFooterText()
        // Needed so the ClickableSpans in the actions text respond to taps.
        FLTextUtil.enableLinkClicks(commentActionsTextView)

        setHiddenAlpha(comment.hidden)
        // Overwrites the footer text set just above with the footer plus the vote label.
        bindVoteState(comment.commentVoteState)

        // Response or user
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE

        // Voting is hidden on response comments and for users who are not logged in. Those are the
        // same cases that drop the reply link in buildFooterText.
        var hideVoting = false
        if (comment.isResponse) {
            hideVoting = true
        } else {
            val user = FlipboardManager.instance.user
            if (user.isNotLoggedIn()) {
                hideVoting = true
            }
        }
        upvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
    }

    /**
     * Delegate which handles comment votes.
     */
    interface VoteListener {
        /**
         * actionName is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote",
         * matching the vote sent with it.
         */
        fun onVote(comment: Commentary, vote: Commentary.CommentVote, actionName: String)
    }
}
