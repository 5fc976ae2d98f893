/*
 * Requests commentary again for the callback's items, passing the same callback so that its retry
 * count carries over.
 */
package flipboard.service

internal class RetryRunnable(private val callback: CommentaryCallback) : Runnable {
    override fun run() {
        callback.owner.accountStore.fetchCommentary(callback.owner.user, callback.items, callback)
    }
}
