package flipboard.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A system notification of the app under the id [id]: subclasses build it (it may take loading,
 * so it comes as a stream), [enqueue] posts it on the channel it names.
 */
abstract class Notification(val id: Int) {
    abstract fun createNotification(context: Context, channelId: String): Observable<android.app.Notification>

    /** Builds the notification off the main thread and posts it; a failed build posts nothing. */
    fun enqueue(context: Context, channelId: String) {
        val appContext = context.applicationContext
        NotificationHelper.ensureChannel(appContext)
        createNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .subscribe({ NotificationManagerCompat.from(appContext).notify(id, it) }, { })
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
