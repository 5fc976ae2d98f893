package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import flipboard.service.FlipboardManager
import flipboard.service.UserSession

/** Whether the user has placed any of the app's widgets on a home screen. */
fun UserSession.isWidgetEnabled(): Boolean {
    val context = FlipboardManager.instance.appContext
    val manager = AppWidgetManager.getInstance(context) ?: return false
    return listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java)
        .any { manager.getAppWidgetIds(ComponentName(context, it)).isNotEmpty() }
}
