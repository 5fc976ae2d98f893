/*
 * Shows a video ad page in a carousel and reports its playback to the ad metrics. bindItem resets
 * the state a reused view carries, sets up the video view, click logging and an optional overlay,
 * and subscribes to playback states that switch the spinner and the play button.
 * setCarouselPageActive starts or pauses playback depending on autoplay, and trackPlayback sends
 * loop and watched-time metrics whenever the page goes inactive or a visible duration ends. The
 * companion accessors let the listener classes and callbacks reach private state.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.ads.video.VastUtils
import app.res.R
import app.events.AdSubscriber
import app.storage.AdSessionListener
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.StateMessage as PlaybackMessage
import flipboard.gui.FLFlippableVideoView.PlaybackState as VideoState
import flipboard.gui.bindViewFromView
import flipboard.gui.board.AdTracker
import flipboard.gui.section.CarouselPageListener
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.FtvVideoHelper
import flipboard.util.VisibilityTimer

class VideoCarouselItemView(context: Context) : FrameLayout(context), CarouselPageListener, SectionItem,
    VisibilityTimer.VisibilityListener, AdSessionListener {

    /**
     * Static accessors that give the play-button listener and the callbacks created in bindItem
     * access to the view's private fields.
     */
    companion object {
        @JvmStatic
        fun feedItemOf(view: VideoCarouselItemView): FeedItem = view.feedItem

        @JvmStatic
        fun trackedFlagsOf(view: VideoCarouselItemView): BooleanArray = view.trackedFlags

        @JvmStatic
        fun videoViewOf(view: VideoCarouselItemView): FLFlippableVideoView = view.videoView
    }

    private val overlayViews: ArrayList<View> = ArrayList()
    /**
     * Five flags passed to AdTracker.trackPlaybackPercent on every duration callback; they persist
     * between callbacks and are cleared only by bindItem.
     */
    private val trackedFlags: BooleanArray = booleanArrayOf(false, false, false, false, false)
    private val visibilityTracker: VisibilityTimer

    private val videoView by bindViewFromView<FLFlippableVideoView>(R.id.feed_item_carousel_video_view)
    private val videoFrame by bindViewFromView<FrameLayout>(R.id.feed_item_carousel_video_frame)
    val progressBar by bindViewFromView<ProgressBar>(R.id.feed_item_carousel_video_progress_bar)
    val playButton by bindViewFromView<View>(R.id.feed_item_carousel_video_play_icon)

    private lateinit var feedItem: FeedItem
    /**
     * The current overlay, kept so that page activity can be forwarded to it; overlayViews lists
     * what must be removed from the frame on the next bind.
     */
    private var overlayView: FeedItemOverlayView? = null

    init {
        visibilityTracker = VisibilityTimer(this)
        // Inflation has to come before the playButton access below, because that view comes from
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.item_video_carousel_view, this)
        playButton.setOnClickListener(PlayButtonClickListener(this))
    }

    /**
     * Called when the page goes inactive and after each visible duration while this view is
     * VISIBLE.
     */
    private fun trackPlayback() {
        // The loop count is sent plus one, so a count of 2 reports 3, and the view's count is
        // reset after sending.
        feedItem.metricValues?.let { metricValues ->
            metricValues.loops?.let { metricValue ->
                FLAdManager.sendMetricValue(
                    metricValue,
                    (videoView.loopCount + 1).toLong(),
                    feedItem.getFlintAd(),
                    false, null, false
                )
                videoView.resetLoopCount()
            }
        }
        feedItem.metricValues?.let { metricValues ->
            metricValues.playback_duration?.let { metricValue ->
                val totalWatchedTime: Long = videoView.totalWatchedTime
                // A watched time of 0 or 1 sends nothing.
                if (totalWatchedTime > 1) {
                    FLAdManager.sendMetricValue(
                        metricValue,
                        totalWatchedTime,
                        feedItem.getFlintAd(),
                        false, null, false
                    )
                }
            }
        }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        // Overlays from the previous item are removed from the frame and forgotten before the new
        // item is bound.
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        overlayView = null
        // Tracking flags restart so that percent events can fire again for the new item.
        trackedFlags.fill(false)
        // Without autoplay, the URL is left for the play button listener to set.
        if (FtvVideoHelper.shouldAutoplayVideo()) {
            videoView.setVideoUrl(item.getCustomizerVideoUrl())
        }
        videoView.setPreload(true)
        // Missing render hints count as autoplay without sound.
        feedItem.getItemRenderHints().let { hints ->
            videoView.setAutoplayWithoutSound(hints == null || hints.autoplayWithoutSound)
        }
        // Only items with video info get a frame listener that logs an ad click; for other items
        // the frame is made non-clickable.
        item.videoInfo?.let {
            videoFrame.setOnClickListener(VideoFrameClickListener(item))
        } ?: run {
            videoFrame.isClickable = false
        }
        videoView.getVideoStateObservable().subscribe(object : AdSubscriber<PlaybackMessage>() {
            override fun onNext(videoStateMessage: PlaybackMessage) {
                videoStateMessage.state?.let { videoState ->
                    when (videoState) {
                        VideoState.Playing -> {
                            progressBar.visibility = View.GONE
                        }
                        VideoState.Prepared,
                        VideoState.Paused -> {
                            progressBar.visibility = View.GONE
                            playButton.visibility = View.VISIBLE
                        }
                        VideoState.Preparing,
                        VideoState.Buffering -> {
                            // While the play button is showing, return@let leaves the lambda so
                            // the spinner stays hidden.
                            if (playButton.visibility == View.VISIBLE)
                                return@let
                            progressBar.visibility = View.VISIBLE
                        }
                        VideoState.Stopped,
                        VideoState.Buffered -> {
                            progressBar.visibility = View.GONE
                        }
                        // An error is only reported; the spinner and the play button stay as they
                        // are.
                        VideoState.Error -> {
                            CrashReporter.reportException(IllegalStateException("Error playing video"))
                        }
                        else -> {
                        }
                    }
                }
            }
        })
        // Each duration report runs percent-progress tracking with the item's metric values, its
        // VAST trackings and the shared flags.
        videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
            override fun onDuration(duration: Int) {
                AdTracker.trackPlaybackPercent(
                    null,
                    duration,
                    feedItemOf(this@VideoCarouselItemView).metricValues,
                    null,
                    0.0f, null,
                    VastUtils.getTrackings(feedItemOf(this@VideoCarouselItemView).VAST),
                    trackedFlagsOf(this@VideoCarouselItemView),
                    false, false, false
                )
            }
        })
        // An overlay is added only when customizations exist and are non-empty; null counts as
        // none.
        if (feedItem.getOverlayCustomizations()?.isNotEmpty() == true) {
            val feedItemOverlayView = FeedItemOverlayView(context)
            feedItemOverlayView.setIndex(0)
            feedItemOverlayView.bindItem(section, item)
            videoFrame.addView(feedItemOverlayView)
            overlayViews.add(feedItemOverlayView)
            overlayView = feedItemOverlayView
        }
    }

    /**
     * Only drives the visibility timer; playback itself is handled by setCarouselPageActive.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        return active
    }

    override fun onVisibleStarted() {

    }

    /**
     * Playback is reported only while this view is VISIBLE.
     */
    override fun onVisibleDuration(timeSpentMillis: Long) {
        if (visibility == VISIBLE) {
            trackPlayback()
        }
    }

    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
    }

    /**
     * Always reports visible.
     */
    override fun isItemVisible(offset: Int): Boolean {
        return true
    }

    override fun getItem(): FeedItem {
        return this.feedItem
    }

    override fun getView(): VideoCarouselItemView {
        return this
    }

    /**
     * With autoplay, the play button stays hidden and the page state plays or pauses the video.
     * Without autoplay, an active page shows the play button, hides the spinner and waits for a
     * tap. In both modes, leaving the page pauses the video and reports playback.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        val autoPlay = FtvVideoHelper.shouldAutoplayVideo()
        videoView.setPageActive(pageActive)
        videoView.setAutoPlay(autoPlay)
        if (autoPlay) {
            playButton.visibility = View.GONE
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
                trackPlayback()
            }
        } else {
            if (pageActive) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                trackPlayback()
            }
        }
        // The overlay follows the page's active state as well.
        if (overlayView != null) {
            overlayView!!.setCarouselPageActive(pageActive)
        }
    }

    override fun isInteractive(): Boolean {
        return true
    }
}
