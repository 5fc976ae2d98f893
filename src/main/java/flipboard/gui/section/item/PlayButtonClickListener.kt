/*
 * Hides the carousel play button, then loads the item's video URL and starts playback; bindItem
 * sets that URL only when autoplaying.
 */
package flipboard.gui.section.item

import android.view.View

internal class PlayButtonClickListener constructor(private val owner: VideoCarouselItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.playButton.visibility = View.GONE
        VideoCarouselItemView.videoViewOf(owner).setVideoUrl(owner.getItem().getCustomizerVideoUrl())
        VideoCarouselItemView.videoViewOf(owner).play()
    }
}
