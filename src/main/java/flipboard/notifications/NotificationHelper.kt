package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.events.AdSubscriber
import app.AppResources.DrawableResIds
import app.AppResources.StringRes
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardUrlHandler
import flipboard.util.ImageManager
import io.reactivex.rxjava3.core.Observable

/**
 * Shows push messages as system notifications and takes them down again.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "general_flipboard"

    /**
     * Posts [message]; a tap opens its actionURL through the URL handler, which logs the tap with
     * the usage extras and cancels the notification by its id.
     */
    @JvmStatic
    fun showNotification(context: Context, message: NotificationMessage) {
        val id = (message.uid ?: message.actionURL ?: message.alert).hashCode()
        val usage = Bundle().apply {
            putLong("timeReceived", System.currentTimeMillis())
            message.usage_event_type?.let { putString("type", it) }
        }
        val intent = Intent(context, FlipboardUrlHandler::class.java).apply {
            data = message.actionURL?.let { Uri.parse(it) }
            putExtra("extra_notification_usage", usage)
            putExtra("extra_notification_id", id)
        }
        val contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, ensureChannel(context))
                .setSmallIcon(DrawableResIds.infoIcon)
                .setContentTitle(message.title)
                .setContentText(message.alert)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
        // The message's images load through the app's image loading; the notification is posted once
        // they are in (at once when it has none), without an image that fails to load.
        val size = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        Observable.merge(listOfNotNull(
                message.smallImage?.let { url -> loadImage(context, url, size).doOnNext { builder.setSmallIcon(IconCompat.createWithBitmap(it)) } },
                message.largeImage?.let { url -> loadImage(context, url, size).doOnNext { builder.setLargeIcon(it) } }))
                .doOnComplete { NotificationManagerCompat.from(context).notify(id, builder.build()) }
                .subscribe(AdSubscriber())
    }

    private fun loadImage(context: Context, url: String, size: Int): Observable<Bitmap> =
            ImageManager.createBuilder(context).useArgb8888Config().load(url).getBitmap(size, size).onErrorComplete()

    /** Creates the app's general channel when it is missing; returns its id. */
    @JvmStatic
    fun ensureChannel(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                        context.getString(StringRes.notification_channel_general), NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        return CHANNEL_ID
    }

    @JvmStatic
    fun cancelNotification(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    /** The user has seen the notifications: the unread count goes to zero and the posted ones go away. */
    @JvmStatic
    fun markNotificationsRead(context: Context) {
        flipboard.service.FlipboardManager.instance.user.setUnreadCount(0)
        NotificationManagerCompat.from(context).cancelAll()
    }
}
