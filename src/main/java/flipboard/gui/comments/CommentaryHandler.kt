package flipboard.gui.comments

import android.content.Context
import app.R
import app.util.containsText
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/**
 * The class which is responsible for supporting the user's ability to reply to a Commentary.
 */
class CommentaryHandler(val editText: FLMentionEditText?) {
    private var replyFeedItem: FeedItem? = null

    var selectedComment: Commentary? = null
        private set

    var mode: CommentReplyTarget = CommentReplyTarget.REPLY_TO_THREAD
        private set

    fun getFeedItem(): FeedItem? = replyFeedItem

    /**
     * Returns the comment authors of the current feed item whose names match [searchTerm]
     * without its leading character.
     */
    fun searchAuthors(context: Context, searchTerm: String): Observable<SearchResultItem> {
        // With no reply target or no commentary, the search emits nothing.
        val commentaryList = replyFeedItem?.commentary?.commentary
        return if (commentaryList != null) {
            // The first character of [searchTerm] is dropped before matching, so the term must not
            // be empty.
            Observable.fromIterable(commentaryList)
                    .filter(CommentAuthorPredicate(searchTerm.substring(1, searchTerm.length)))
                    .map(CommentToSearchResultMapper(context.resources.getDimensionPixelSize(R.dimen.section_metric_height), searchTerm, context))
        } else {
            Observable.empty()
        }
    }

    /**
     * Sets up everything so we're primed to reply to a comment of the selected feed item.
     *
     * @param feedItem        the selected feed item
     * @param selectedComment the selected comment in the feed item's thread
     */
    fun setReplyTarget(feedItem: FeedItem, selectedComment: Commentary) {
        // Replaces any earlier target; the reply mode stays until setReplyToThread is called.
        replyFeedItem = feedItem
        this.selectedComment = selectedComment
        mode = CommentReplyTarget.REPLY_TO_COMMENT
    }

    /**
     * Sets up everything so we're primed to reply to the selected feed item.
     *
     * @param feedItem the selected feed item
     */
    fun setReplyToThread(feedItem: FeedItem?) {
        // Clears the selected comment so no earlier comment target remains in thread mode.
        replyFeedItem = feedItem
        selectedComment = null
        mode = CommentReplyTarget.REPLY_TO_THREAD
    }

    private class CommentAuthorPredicate(private val query: String) : Predicate<Commentary> {
        override fun test(comment: Commentary): Boolean {
            // Only entries of type "comment" match, by case-insensitive name search.
            return "comment" == comment.type && containsText(comment.authorDisplayName, query, true)
        }
    }

    private class CommentToSearchResultMapper(
        private val imageSize: Int,
        searchTerm: String,
        private val context: Context,
    ) : Function<Commentary, SearchResultItem> {
        /**
         * Each match becomes a profile result whose description is the reply text; the image is
         * left unset when the author has none.
         */
        override fun apply(comment: Commentary): SearchResultItem {
            val searchResultItem = SearchResultItem()
            searchResultItem.userid = comment.userid
            searchResultItem.title = comment.authorDisplayName
            searchResultItem.feedType = SearchResultItem.FEED_TYPE_PROFILE
            searchResultItem.description = context.resources.getString(R.string.mention_mention_button_text)
            val commentImage = comment.authorImage
            if (commentImage != null) {
                searchResultItem.imageURL = commentImage.getBestFitUrl(imageSize, imageSize)
            }
            return searchResultItem
        }

    }


}
