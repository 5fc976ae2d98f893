/*
 * Reacts to user events for an activity, keeping only topic-section requests and unread-count
 * changes. The stream is passed through bindTo(activity) and observed on the main thread before
 * the handler runs. A topic request creates a board from the magazine through
 * MagazineInviteManager. An unread change sends the current user's unread count to the callback.
 */
package flipboard.gui

import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.MagazineInviteManager
import flipboard.service.FlipboardManager
import flipboard.service.TopicSectionRequest
import flipboard.service.UnreadCountChanged
import flipboard.service.UserSession as User
import flipboard.service.UserBase
import flipboard.util.bindTo
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

object UnreadNotificationsObserver {
    fun observeNotificationsCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        // The disposable from subscribe() is not kept here. Because of the operator order,
        // filtering happens before the thread switch and the handler runs on the main thread.
        User.eventBus.observable
            .filter(NotificationEventFilter)
            .bindTo(activity)
            .observeOnMainThread()
            .doOnNext(NotificationEventHandler(activity, onNotificationsCountChanged))
            .subscribe()
    }

    private object NotificationEventFilter : Predicate<UserBase> {
        /**
         * Other event types never reach the handler.
         */
        override fun test(t: UserBase): Boolean = t is TopicSectionRequest || t is UnreadCountChanged
    }

    private class NotificationEventHandler(
        private val activity: FlipboardActivity,
        private val onNotificationsCountChanged: (Int) -> Unit
    ) : Consumer<UserBase> {
        override fun accept(t: UserBase) {
            if (t is TopicSectionRequest) {
                MagazineInviteManager.createBoardFromMagazine(activity, t.section, t.rootTopicId, t.title)
            } else if (t is UnreadCountChanged) {
                // The count is read from the signed-in user, not from the event.
                onNotificationsCountChanged(FlipboardManager.instance.user.unreadCount)
            }
        }
    }
}
