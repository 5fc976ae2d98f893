/*
 * Toggles playback from the TV controls. A playing player is paused; otherwise playback resumes,
 * from the start if it had ended. The fullscreen button is refreshed either way, and playback
 * calls are skipped when the player is null.
 */
package flipboard.gui

import android.view.View
import com.google.android.exoplayer2.Player

class TvPlayPauseClickListener(private val controlView: TvPlayerControlView) : View.OnClickListener {

    override fun onClick(v: View) {
        if (controlView.player?.isPlaying == true)
            controlView.player?.pause()
        else {
            // An ended video (the replay icon) starts again from its beginning.
            if (controlView.player?.playbackState == Player.STATE_ENDED) controlView.player?.seekTo(0)
            controlView.player?.play()
        }
        controlView.updateFullscreenButton()
    }
}
