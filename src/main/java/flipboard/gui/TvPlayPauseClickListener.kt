package flipboard.gui

import android.view.View

class TvPlayPauseClickListener(private val controlView: TvPlayerControlView) : View.OnClickListener {

    override fun onClick(v: View) {
        if (controlView.player?.isPlaying == true)
            controlView.player?.pause()
        else
            controlView.player?.play()
        // Runs after the toggle, so the button reflects the new playback state.
        controlView.updateFullscreenButton()
    }
}
