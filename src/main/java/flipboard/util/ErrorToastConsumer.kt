/*
 * Rx error handler that ignores the throwable and shows the generic action-failed toast on the
 * given activity.
 */
package flipboard.util

import app.AppResources
import flipboard.activities.FlipboardActivity
import flipboard.gui.Toaster
import io.reactivex.rxjava3.functions.Consumer

internal class ErrorToastConsumer(private val activity: FlipboardActivity) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Toaster.showToast(activity, activity.getString(AppResources.StringRes.action_failed))
    }
}
