/*
 * Stops auto-next on the TV player by setting skipAutoNext, disposing the pending subscription and
 * hiding the auto-next view.
 */
package flipboard.gui

import android.view.View

class TvPlayerStopClickListener(private val controlView: TvPlayerControlView) : View.OnClickListener {

    override fun onClick(v: View) {
        controlView.skipAutoNext = true
        controlView.autoNextSubscription?.dispose()
        controlView.autoNextSubscription = null
        controlView.setAutoNextVisible(false)
    }
}
