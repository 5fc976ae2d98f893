package flipboard.gui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * An inline video inside a page. It plays only while its page is active and autoplay is on, and
 * measures to the clip's aspect ratio within the width it is given.
 */
class FLFlippableVideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val videoView = VideoView(context)
    private var videoWidth = 0
    private var videoHeight = 0
    private var autoPlay = false
    private var pageActive = false
    private var prepared = false

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            prepared = true
            resumePlayback()
        }
    }

    fun setVideoUrl(url: String?) {
        prepared = false
        if (url == null) videoView.stopPlayback() else videoView.setVideoURI(Uri.parse(url))
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setVideoDimensions(width: Int, height: Int) = setVideoSize(width, height)

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setPageActive(pageActive: Boolean) {
        this.pageActive = pageActive
    }

    /** Starts the clip if it is loaded, its page is active and autoplay is on. */
    fun resumePlayback() {
        if (prepared && pageActive && autoPlay && !videoView.isPlaying) videoView.start()
    }

    fun pausePlayback() {
        if (videoView.isPlaying) videoView.pause()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = resolveSize(width * videoHeight / videoWidth, heightMeasureSpec)
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
