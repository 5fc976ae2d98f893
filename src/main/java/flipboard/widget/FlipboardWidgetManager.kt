/*
 * Maps home-screen widgets to sections and pages them on a timer. getOrCreateWidget resolves a
 * widget id to a section through its "<id>Section" preference, falling back to cover stories, and
 * keeps one SectionWidgetUpdater per section remote id, so widgets on the same section share an
 * updater. That map is pruned in two ways: ensureSectionsObserver drops sections the user no
 * longer has, and onWidgetsRemoved drops sections no remaining widget shows. The companion stores
 * the chosen interval in the "widget_preferences" file and, when the dialog picks one, re-arms one
 * repeating next-item broadcast per widget class.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.StringRes
import app.AppResources
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.util.FlipLog
import flipboard.widget.AppWidgetUpdater.WidgetAction

/**
 * Holds one SectionWidgetUpdater per section shown by a widget, keeps the widget preferences
 * ("<id>Section", "<id>ItemId" and the update interval) and pages the widgets on the chosen
 * interval.
 */
class FlipboardWidgetManager {
    val logger: FlipLog = FlipLog.getLogger("widget")
    /**
     * Keyed by section remote id; an entry is disposed as it leaves the map, in either pruning
     * path.
     */
    private val updaters = mutableMapOf<String, SectionWidgetUpdater>()
    /**
     * Set before subscribing, so later calls on the same manager return early and the bus gets a
     * single subscription.
     */
    private var sectionsObserved = false

    /** A widget with no stored section shows the user's cover stories and keeps that choice. */
    internal fun getOrCreateWidget(context: Context, appWidgetId: Int): SectionWidgetUpdater {
        val user = FlipboardManager.instance.user
        // The fallback also covers a stored id whose lookup yields null, such as a section the
        // user has since removed.
        val section = getWidgetSectionId(context, appWidgetId)?.let { user.findSectionByRemoteId(it) } ?: user.coverStories
        // Written on every call, even when unchanged, so onWidgetsRemoved finds this widget's
        // section when it counts the sections still shown.
        getPreferences(context).edit().putString("${appWidgetId}Section", section.remoteId).apply()
        // getOrPut builds an updater only for the first widget of a section, and hands it the
        // application context rather than the caller's.
        return updaters.getOrPut(section.remoteId) { SectionWidgetUpdater(context.applicationContext, section) }
    }

    fun getWidgetSectionId(context: Context, appWidgetId: Int): String? {
        return getPreferences(context).getString("${appWidgetId}Section", null)
    }

    /** Drops the updaters of sections the user no longer has, each time the user changes. */
    fun ensureSectionsObserver() {
        if (sectionsObserved) return
        sectionsObserved = true
        UserSession.eventBus.observable.subscribe { event ->
            val kept = event.user.sections.map(Section::remoteId).toSet()
            // filterNot copies the keys into a new list first, so removing from updaters does not
            // change the collection being walked.
            updaters.keys.filterNot { it in kept }.forEach { updaters.remove(it)?.dispose() }
        }
    }

    /** An updater whose section no widget shows any more is disposed. */
    fun onWidgetsRemoved(context: Context, appWidgetIds: IntArray) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Lists every placed widget of both classes except those being removed, then maps each to
        // its stored section. For example, widgets 4 and 7 both show "sports" and 7 is removed:
        // "sports" stays in the set through 4, so its updater is kept.
        val shown = WIDGET_CLASSES.flatMap { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).toList() }
            .filterNot { it in appWidgetIds }
            .mapNotNull { getWidgetSectionId(context, it) }
            .toSet()
        updaters.keys.filterNot { it in shown }.forEach { updaters.remove(it)?.dispose() }
    }

    /**
     * Each constant needs its own millis, because updateInterval finds the constant by that value;
     * Never's 0 is also the value read when nothing is stored.
     */
    enum class UpdateInterval(val millis: Long, @StringRes val displayNameResId: Int) {
        Never(0, AppResources.StringRes.widget_update_interval_never),
        HalfHour(AlarmManager.INTERVAL_HALF_HOUR, AppResources.StringRes.widget_update_interval_half_hour),
        Hour(AlarmManager.INTERVAL_HOUR, AppResources.StringRes.widget_update_interval_hour),
        HalfDay(AlarmManager.INTERVAL_HALF_DAY, AppResources.StringRes.widget_update_interval_half_day),
    }

    companion object {
        private const val KEY_INTERVAL = "pref_key_widget_update_interval_millis"
        private val WIDGET_CLASSES = listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java)

        val manager = FlipboardWidgetManager()

        fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)
        }

        /** The stored interval; Never until the user picks one. */
        val updateInterval: UpdateInterval
            get() {
                val millis = getPreferences(FlipboardManager.instance.appContext).getLong(KEY_INTERVAL, 0)
                // A stored value that matches no constant, for example 900000, also reads as
                // Never.
                return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.Never
            }

        /** Stores the picked interval, schedules the paging for it and hands it to [onPicked]. */
        fun showIntervalDialog(context: Context?, onPicked: (UpdateInterval) -> Unit) {
            // With no context there is no dialog, and onPicked is not called.
            if (context == null) return
            val intervals = UpdateInterval.values()
            MaterialAlertDialogBuilder(context)
                .setTitle(AppResources.StringRes.settings_widget_update_interval)
                .setSingleChoiceItems(intervals.map { context.getString(it.displayNameResId) }.toTypedArray(), updateInterval.ordinal) { dialog, which ->
                    val interval = intervals[which]
                    // Stored before scheduling and before the callback, so updateInterval already
                    // returns the new choice when onPicked runs.
                    getPreferences(context).edit().putLong(KEY_INTERVAL, interval.millis).apply()
                    schedule(context, interval)
                    dialog.dismiss()
                    onPicked(interval)
                }
                .show()
        }

        /** Each widget class gets a repeating next-item broadcast, or none for Never. */
        private fun schedule(context: Context, interval: UpdateInterval) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The list index becomes the PendingIntent request code, giving each widget class its
            // own alarm. Cancel matches the same PendingIntent because the request code, component
            // and action are unchanged.
            WIDGET_CLASSES.forEachIndexed { index, clazz ->
                val intent = Intent(context, clazz)
                    .setAction(WidgetAction.ACTION_NEXT_ITEM.keyValue)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(ComponentName(context, clazz)))
                // FLAG_UPDATE_CURRENT replaces the extras, so the alarm carries the widget ids
                // placed at the time of scheduling.
                val pendingIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Cancelling first replaces any earlier alarm, so choosing Never only cancels.
                alarmManager.cancel(pendingIntent)
                if (interval != UpdateInterval.Never) {
                    // First fires one interval from now. RTC does not wake the device, and the
                    // inexact repeat lets the system batch deliveries.
                    alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval.millis, interval.millis, pendingIntent)
                }
            }
        }
    }
}
