package flipboard.util

import app.AppResources
import flipboard.activities.FlipboardActivity
import flipboard.gui.Toaster
import h.a.a.e.e_2

/**
 * Shows the failure toast for any error, including the one thrown when success is false.
 */
internal class ReportUserErrorConsumer constructor(private val activity: FlipboardActivity) : e_2<Throwable> {

    override fun accept(e: Throwable) {
        Toaster.showToast(activity, activity.resources.getString(AppResources.StringRes.report_user_failed))
    }
}
