/*
 * Rx error handler for a user report that shows the report-user-failed toast on the given
 * activity, whatever the error.
 */
package flipboard.util

import app.AppResources
import flipboard.activities.FlipboardActivity
import flipboard.gui.Toaster
import io.reactivex.rxjava3.functions.Consumer

internal class ReportUserErrorConsumer constructor(private val activity: FlipboardActivity) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Toaster.showToast(activity, activity.resources.getString(AppResources.StringRes.report_user_failed))
    }
}
