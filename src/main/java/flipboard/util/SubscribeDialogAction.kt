/*
 * Confirmation dialog whose positive answer subscribes to the given response observable with
 * AdSubscriber. No subscription happens until the user confirms.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

class SubscribeDialogAction internal constructor(
        activity: FlipboardActivity,
        section: Section,
        private val observable: Observable<FlipboardBaseResponse>) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        observable.subscribe(AdSubscriber<FlipboardBaseResponse>())
    }
}
