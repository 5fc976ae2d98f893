/*
 * Turns a tap on the play button into a click on the video item view.
 */
package flipboard.gui.section.item

import android.view.View

internal class VideoPlayClickListener(private val videoItemView: VideoItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        videoItemView.performClick()
    }
}
