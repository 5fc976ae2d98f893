/*
 * Posts a reminder a day after scheduleReminder, unless the first-launch screens are finished by
 * then. scheduleReminder sets an alarm whose broadcast comes back to onReceive, which posts a
 * notification that reopens those screens. refreshReminder drops both the pending alarm and a
 * posted notification. Both pending intents and the notification share NOTIFICATION_ID, so later
 * calls replace or cancel the earlier ones.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.AppResources.DrawableResIds
import app.AppResources.StringRes
import flipboard.notifications.NotificationHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationUtil
import java.util.concurrent.TimeUnit

/**
 * Reminds a user who left the first-launch screens unfinished: a day later a notification opens
 * the cover screen again.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Checked only when the alarm arrives: a user who finished first launch during the day
        // gets nothing.
        if (!FlipboardManager.instance.isFirstLaunch) return
        // The notification starts the activity from outside any task, hence NEW_TASK; the extras
        // tell the opened screen it came from the reminder.
        val open = NavigationUtil.createFirstLaunchIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("extra_from_reminder_notification", true)
                .putExtra("flipboard_nav_from", UsageEvent.NAV_FROM_REMINDER_NOTIFICATION)
        val notification = NotificationCompat.Builder(context, NotificationHelper.ensureChannel(context))
                .setSmallIcon(DrawableResIds.infoIcon)
                .setContentTitle(context.getString(StringRes.first_launch_reminder_title))
                .setContentText(context.getString(StringRes.first_launch_reminder_text))
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
        // The id stays the same, so a second delivery replaces the shown reminder rather than
        // adding one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /**
         * Serves as the notification id and as the request code of both pending intents.
         */
        private const val NOTIFICATION_ID = 0x4e1
        private val DELAY_MILLIS = TimeUnit.DAYS.toMillis(1)

        /**
         * Built fresh on each call; the same component and request code make it match the
         * scheduled alarm's intent, so set replaces that alarm and cancel finds it.
         */
        private fun alarmIntent(context: Context) = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** Sets the reminder to come a day from now, replacing an earlier one. */
        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC counts wall-clock time and does not wake the device, so the alarm fires once the
            // device is awake after the due time.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MILLIS, alarmIntent(context))
        }

        /** The user is back on the first-launch screens: the pending reminder and a shown one go. */
        @JvmStatic
        fun refreshReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }

        /** Logs that the user came back through the reminder. */
        @JvmStatic
        fun onReminderOpened() {
            UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.method, "clicked")
                    .set(UsageEvent.CommonEventData.nav_from, UsageEvent.NAV_FROM_REMINDER_NOTIFICATION)
                    .submit()
        }
    }
}
