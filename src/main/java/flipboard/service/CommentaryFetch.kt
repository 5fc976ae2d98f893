package flipboard.service

import flipboard.model.CommentaryResult
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Asks the server for the social activity (likes, comments, shares and profile metrics) of the
 * items [activityIds] and hands the answer to [onResult], on an I/O thread; a failed request is
 * logged and hands nothing.
 */
fun FlipboardManager.fetchCommentaryResults(activityIds: List<String>, onResult: (CommentaryResult) -> Unit) {
    flapClient.network.getActivity(activityIds)
        .subscribeOn(Schedulers.io())
        .subscribe({ onResult(it) }, { log.warn("activity of %s not fetched: %s", activityIds, it.message) })
}
