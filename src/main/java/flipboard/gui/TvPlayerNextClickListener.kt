/*
 * Handles the TV controls' next button. It cancels any pending auto-next and, when the controller
 * has a next item, starts it as a manual auto-next and clears skipAutoNext. It then hides the
 * controls whether or not a next item existed.
 */
package flipboard.gui

import android.view.View
import flipboard.toolbox.usage.UsageEvent

class TvPlayerNextClickListener(private val controlView: TvPlayerControlView) : View.OnClickListener {

    override fun onClick(v: View) {
        controlView.autoNextSubscription?.dispose()
        controlView.autoNextSubscription = null
        if (controlView.mediaPlayerController.hasNext()) {
            controlView.mediaPlayerController.startNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
            controlView.skipAutoNext = false
        }
        controlView.hide()
    }
}
