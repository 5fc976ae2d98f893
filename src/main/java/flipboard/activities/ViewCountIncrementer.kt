/*
 * Adds one to the stored app_view_count for each activity event it receives, starting from 0 when
 * unset.
 */
package flipboard.activities

import app.util.ActivityTracker.ActivityEvent
import flipboard.service.AppPreferences
import io.reactivex.rxjava3.functions.Consumer

internal object ViewCountIncrementer : Consumer<ActivityEvent> {
    override fun accept(t: ActivityEvent) {
        val count = AppPreferences.settingsPreferences.getInt("app_view_count", 0)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        AppPreferences.settingsPreferences.edit().putInt("app_view_count", count + 1).apply()
    }
}
