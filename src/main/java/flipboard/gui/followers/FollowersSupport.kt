package flipboard.gui.followers

import flipboard.model.CommentaryResult
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Fetches the commentary (counts and activity) of the items [itemIds]; [onResult] gets it on the
 * main thread. A failed request calls nothing.
 */
fun FlipboardManager.fetchCommentaryResults(itemIds: List<String>, onResult: (CommentaryResult) -> Unit) {
    flapClient.network.commentary(itemIds, false)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onResult(it) }, { })
}
