/*
 * Acts as the listener for the delete-magazine confirmation dialog. On confirm it needs a
 * non-empty magazine target, and a missing one only shows the delete error. A magazine still in
 * favorites is first removed from favorites behind a loading dialog. The deletion through
 * MagazineActions starts only after that removal emits, while a removal error logs failure and
 * shows the error. Any other magazine is deleted directly.
 */
package flipboard.gui.board

import app.util.observeOnMainThread
import app.util.subscribeOnIo
import androidx.fragment.app.DialogFragment
import core.res.R
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToActivity
import flipboard.util.MagazineActions

internal class DeleteMagazineAction(val activity: FlipboardActivity, val section: Section, val target: String?, val navMethod: UsageEvent.MethodEventData, val navFrom: String) : ActionDialogFragment() {

    /**
     * Runs once the favorite removal emits: it logs the delete as successful and then starts the
     * actual deletion with the stored target.
     */
    private class DeleteSuccessHandler(private val outer: DeleteMagazineAction) : io.reactivex.rxjava3.functions.Consumer<List<Section>> {
        override fun accept(sections: List<Section>) {
            submitEditUsageEvent(outer.section, UsageEvent.EventDataType.delete, outer.navMethod, outer.navFrom, 1)
            MagazineActions.deleteMagazine(outer.activity, outer.target)
        }
    }

    /**
     * A failed removal means the magazine is not deleted at all; the user only sees the delete
     * error.
     */
    private class DeleteErrorHandler(private val outer: DeleteMagazineAction) : io.reactivex.rxjava3.functions.Consumer<Throwable> {
        override fun accept(e: Throwable) {
            submitEditUsageEvent(outer.section, UsageEvent.EventDataType.delete, outer.navMethod, outer.navFrom, 0)
            showDeleteMagazineError(outer.activity)
        }
    }

    /**
     * Dismisses the loading dialog whether the removal succeeds, fails or is disposed.
     */
    private class DeleteFinallyHandler(private val dialog: LoadingDialog) : io.reactivex.rxjava3.functions.Action {
        override fun run() {
            dialog.dismiss()
        }
    }

    override fun onPositive(dialog: DialogFragment) {
        super.onPositive(dialog)
        if (!target.isNullOrEmpty()) {
            // A magazine on the home screen is removed from favorites before it is deleted
            if (FavoritesManager.containsSection(section)) {
                val loadingDialog = LoadingDialog()
                loadingDialog.setMessage(R.string.magazine_deleting_text)
                loadingDialog.show(activity, " delete_magazine")
                FavoritesManager.removeFavorite(section, "profile").subscribeOnIo().observeOnMainThread().bindToActivity(activity)
                        .doOnError(DeleteErrorHandler(this))
                        .doOnNext(DeleteSuccessHandler(this))
                        .doFinally(DeleteFinallyHandler(loadingDialog))
                        .subscribe(AdSubscriber())
            } else {
                // With no favorite to remove, the deletion starts at once and no usage event is
                // submitted here.
                MagazineActions.deleteMagazine(activity, target)
            }
        } else {
            showDeleteMagazineError(activity)
        }
    }
}
