/*
 * Runs when the widget image chain completes: it hides the progress spinner and pushes the
 * accumulated RemoteViews for that widget id, which makes it the final widget update.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.RemoteViews
import app.core.R
import io.reactivex.rxjava3.functions.Action

internal class WidgetImageHider(private val views: RemoteViews,
                                private val manager: AppWidgetManager,
                                private val appWidgetId: Int) : Action {

    override fun run() {
        views.setViewVisibility(R.id.image_progress, View.GONE)
        manager.updateAppWidget(appWidgetId, views)
    }
}
