/*
 * Ties a commentary observer to a view's window attachment: attaching the view registers the
 * observer on the liked feed item, and detaching unregisters it.
 */
package flipboard.gui.actionbar

import android.view.View
import flipboard.model.FeedItem

class AttachStateObserver(
        private val likeItem: FeedItem, private val commentaryObserver: CommentaryObserver,
                                   ) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        likeItem.addObserver(commentaryObserver)
    }

    override fun onViewDetachedFromWindow(view: View) {
        likeItem.removeObserver(commentaryObserver)
    }
}
