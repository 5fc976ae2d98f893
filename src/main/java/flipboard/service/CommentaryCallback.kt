/*
 * Merges newly fetched commentary into feed items already held, and retries failed fetches.
 * onCommentary finds each returned item's original by id and combines the two comment lists. It
 * hands the result to the original through setNewCommentary, then notifies the wrapped listener.
 * onError may schedule a RetryRunnable two seconds later, which fetches again with this same
 * object, so retryCount keeps counting across attempts.
 */
package flipboard.service

import android.util.Log
import app.util.CollectionUtils
import app.util.StringFormatter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog

class CommentaryCallback(val owner: FlipboardManager, private val itemsById: HashMap<String, FeedItem>, private val listener: AccountStore.CommentaryListener?, val items: ArrayList<FeedItem>) : AccountStore.CommentaryListener {
    /**
     * Counts the errors seen so far and is never reset, so a successful response between failures
     * does not restore retries.
     */
    private var retryCount: Int = 0

    override fun onCommentary(data: CommentaryResult?) {
        if (data?.items != null) {
            for (newItem in data.items) {
                // An unknown id is only logged, and that item is skipped, though it still reaches
                // the listener inside data.
                val originalItem =  itemsById.get(newItem.id)
                if (originalItem == null) {
                    val logger = owner.log
                    if (logger.isEnabled) {
                        val tag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                        Log.w(tag, "Null item for ${newItem.id}")
                    }
                } else {
                    // Merging needs both comment lists; otherwise the new item is passed on
                    // exactly as fetched.
                    if (originalItem.commentary.commentary != null && newItem != null && newItem.commentary != null) {
                        val existingCommentary = originalItem.commentary.commentary
                        val newCommentary = newItem.commentary
                        val mergedCommentary = ArrayList<Commentary>()
                        // New comments come first, and any old ones kept follow in their original
                        // order.
                        mergedCommentary.addAll(newCommentary)
                        for (existingComment in existingCommentary) {
                            if ("twitter" == existingComment.service) {
                                // Keep old twitter comments whose text is not in the new list.
                                var found = false
                                for (updatedComment in newCommentary) {
                                    // Example: the old "twitter" texts are "a" and "" and the new
                                    // list holds "a". The result is the new list followed by the
                                    // blank comment, and commentCount rises by one, because blank
                                    // texts never count as a match.
                                    if (!CollectionUtils.isBlank(existingComment.text) && !CollectionUtils.isBlank(updatedComment.text) && existingComment.text.equals(updatedComment.text)) {
                                        found = true
                                        break
                                    }
                                }
                                if (!found) {
                                    mergedCommentary.add(existingComment)
                                    // a re-added comment is counted as well
                                    newItem.commentCount++
                                }
                            }
                        }
                        newItem.commentary = mergedCommentary
                    }
                    originalItem.setNewCommentary(newItem)
                }
            }
        }
        listener?.onCommentary(data)
    }

    override fun onError(message: String) {
        val logger = FlipLog.main
        if (logger.isEnabled) {
            val tag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
            Log.w(tag, "Failed to get commentary: $message")
        }
        // The pre-increment runs before the connection check, so errors while offline still use up
        // attempts. Counts 1 and 2 retry, while 3 and later do not.
        val retrying = ++retryCount <= 2 && owner.ioClient.hasConnection()
        if (retrying) {
            if (logger.isEnabled) {
                val tag = if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name
                Log.i(tag, "    retrying...")
            }
            owner.runDelayed(2000, RetryRunnable(this))
        }
        // The listener hears every error, with a flag saying whether a retry was scheduled.
        listener?.onError(StringFormatter.format("%s;retrying:%s", message, retrying))
    }
}
