package flipboard.util

import app.AppResources
import flipboard.activities.FlipboardActivity
import h.a.a.e.a_2

/**
 * Shows the success snackbar once the report-user stream completes.
 */
internal class ReportUserDoneAction constructor(private val activity: FlipboardActivity) : a_2 {

    override fun run() {
        FlipUtil.showSnackbarWithCallback(activity.contentView, activity, AppResources.StringRes.report_user_success, null)
    }
}
