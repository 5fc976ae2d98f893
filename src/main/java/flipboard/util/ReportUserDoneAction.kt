/*
 * Rx completion action that shows the report-user success snackbar on the activity's content view,
 * with no callback.
 */
package flipboard.util

import app.AppResources
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.functions.Action

internal class ReportUserDoneAction constructor(private val activity: FlipboardActivity) : Action {

    override fun run() {
        FlipUtil.showSnackbarWithCallback(activity.contentView, activity, AppResources.StringRes.report_user_success, null)
    }
}
