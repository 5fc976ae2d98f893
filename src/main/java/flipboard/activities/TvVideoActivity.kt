/*
 * Plays one video item full screen or in a preview layout, and lets the user step to the previous
 * or next video in a section while logging playback. Setup in onCreate reads the intent, builds
 * the VideoPlayer, and then starts playback; when a new intent arrives, onNewIntent reports on the
 * old item, resets the per-video state and runs the same load and start path again. The two
 * listener objects connect the player and the control view back to the activity's state. The
 * orientation flags and isControlsShown decide which constraint layout is applied and which
 * orientation is requested.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import app.R
import app.usage.UsageLogger
import app.util.ColorUtils
import app.util.DisplayUtil
import app.events.LoggingObserver
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoPlayer
import flipboard.gui.bindView
import flipboard.gui.section.SectionKey
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.ActivityTypes
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.VideoLauncher
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlin.math.abs

/**
 * Plays a video on TV together with a list of more videos from its section.
 */
class TvVideoActivity : FlipboardActivity() {

    /**
     * Created in onCreate before updateLayout runs, because updateLayout reads the video aspect
     * ratio through this player.
     */
    private lateinit var videoComponent: VideoPlayer
    private var isPlaybackComplete = false // set once progress reaches 100, cleared when playback starts
    /**
     * Set when sensor portrait is forced. The orientation listener clears it once the device
     * actually reaches portrait, and it stops the listener from handing control back to the user
     * while landscape readings come in.
     */
    private var isOrientationLocked = false
    /**
     * Set when sensor landscape is forced. The listener clears it on the first landscape reading,
     * and it stops the listener from reverting to the user orientation while the device is still
     * in portrait.
     */
    private var isPortraitRequested = false
    /**
     * Holds the last Configuration.orientation that was seen. It starts at 0, so the first real
     * portrait (1) or landscape (2) change always triggers a relayout.
     */
    private var lastOrientation = 0
    /**
     * True after the fullscreen button is pressed. A portrait video only gets the fullscreen
     * layout while the screen is portrait if this is true.
     */
    private var isControlsShown = false
    private var orientationListener: OrientationEventListener? = null

    /**
     * Holds one flag per progress slot, sized by PROGRESS_QUARTILES. UsageLogger.logQuartile
     * receives the array itself, and onSessionEnd reports how many entries are true. A new array
     * is created for each new video.
     */
    private var reportedProgress: BooleanArray = BooleanArray(PROGRESS_QUARTILES)
    private var progress = 0f
    private var isStartedByUser = false
    private var startMethod: String? = null
    /**
     * True while a preroll ad request is in flight. It stops onResume from starting the content,
     * and loadAdTag clears it.
     */
    private var isAdPending = false

    private val log = FlipLog.getLogger("tv_video_activity")
    private lateinit var videoUrl: String
    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    /**
     * The section used for previous and next navigation. It is moreVideosSection when one was
     * found, and otherwise originSection.
     */
    private var currentSection: Section? = null
    private var sectionView: SectionVideoList? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String

    private val loadingView: FLBusyView by bindView(R.id.loading_progress_bar)
    private val playerView: PlayerView by bindView(R.id.player_view)
    private val playerControlView: TvPlayerControlView by bindView(R.id.player_controls)
    private val titleViewFullscreen: TextView by bindView(R.id.item_title_view)
    private val backButton: View by bindView(R.id.back_button)
    private val backTitleGroup: Group by bindView(R.id.back_title_group)
    private val feedContainer: ViewGroup by bindView(R.id.feed_container)

    private val videoListener = object : VideoPlayer.VideoPlayerCallbacks {
        override fun onBufferingComplete() {}

        override fun onAdEvent(event: AdEvent, adPlaying: Boolean) {
            PrerollAdManager.onAdEvent(event, adPlaying)
        }

        override fun onProgress(newProgress: Float, timeMs: Long) {
            // Repeated progress values are ignored, so each distinct value triggers at most one
            // completion check and one quartile log.
            if (progress != newProgress) {
                progress = newProgress
                // Loading is completed
                if (newProgress == 100f) {
                    // This marks the end of playback, so currentPosition reports the full duration
                    // and the controls stay reachable.
                    isPlaybackComplete = true
                    playerControlView.show()
                }

                feedItem?.let {
                    UsageLogger.logQuartile(
                        it, originSection, newProgress.toInt(), reportedProgress, navFrom
                    )
                }
            }
        }

        override fun onSessionEnd(timeMs: Long, completionPercent: Int) {
            log.d("Video total play time $timeMs ms")

            feedItem?.let {
                UsageLogger.logPlayback(
                    it,
                    originSection,
                    timeMs,
                    reportedProgress.count { it },
                    completionPercent,
                    startMethod,
                    isStartedByUser,
                    videoComponent.isAdPlaying(),
                    navFrom
                )
            }
        }

        override fun onPlayingChanged(playing: Boolean) {
            if (playing) {
                // Playback is running again, so the end-of-video position override no longer
                // applies. The screen is kept on only while video is playing.
                isPlaybackComplete = false
                playerControlView.updateShowTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private val controllerListener = object : TvPlayerControlView.MediaPlayerController {
        override fun isFullscreen(): Boolean {
            return isFullscreenLayout()
        }

        // Returns the next item of type "video" after feedItem, not feedItem itself. It is null
        // when either value is missing or no such item exists.
        override val currentContent: FeedItem? get() {
            if (feedItem != null && currentSection != null) {
                return currentSection?.findNextItemOfType(feedItem!!, "video")
            }
            return null
        }

        // Returns true only when a following video item exists and also has a video URL. An item
        // without a URL does not count.
        override fun hasNext(): Boolean {
            currentSection?.let { section ->
                feedItem?.let { f ->
                    return section.findNextItemOfType(f, "video")?.getVideoUrl() != null
                }
            }
            return false
        }

        override fun hasPrevious(): Boolean {
            currentSection?.let { section ->
                feedItem?.let { f ->
                    return section.findPreviousItemOfType(f, "video")?.getVideoUrl() != null
                }
            }
            return false
        }

        override fun hasPlaylist(): Boolean {
            return feedItem != null && currentSection != null
                    && feedItem!!.isVideo()
        }

        // In portrait, only a portrait video needs a relayout, because it may leave the fullscreen
        // layout. In landscape, the device is forced back to sensor portrait, and the lock flag
        // keeps the listener from releasing it too early.
        override fun stop() {
            isControlsShown = false
            if (isPortraitOrientation()) {
                if (isPortraitVideo()) {
                    updateLayout()
                }
            } else {
                isOrientationLocked = true
                isPortraitRequested = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        override fun onClickFullscreenButton() {
            isControlsShown = true
            // A portrait video goes fullscreen in place if the screen is already portrait, or the
            // screen is rotated to portrait. A landscape video forces sensor landscape instead.
            if (isPortraitVideo()) {
                if (isPortraitOrientation()) {
                    updateLayout()
                } else {
                    isOrientationLocked = true
                    isPortraitRequested = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                isOrientationLocked = false
                isPortraitRequested = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        override val currentPosition: Long get() {
            // After completion, the duration is reported in place of the player position, so the
            // control shows the full elapsed time.
            return if (isPlaybackComplete) {
                videoComponent.getDuration()
            } else {
                videoComponent.getCurrentPosition()
            }
        }

        override val duration: Long get() {
            return videoComponent.getDuration()
        }

        // Sets isStartedByUser, then launches the next video item with both section ids. The ids
        // let the new screen rebuild the same originSection and currentSection.
        override fun startNext(method: UsageEvent.PlaybackStartMethodData) {
            currentSection?.let { section ->
                feedItem?.let { f ->
                    isStartedByUser = true
                    section.findNextItemOfType(f, "video")?.let {
                        val originSectionId = originSection?.remoteId
                        val moreVideoSectionId = moreVideosSection?.remoteId

                        VideoLauncher.playVideoItem(
                            this@TvVideoActivity,
                            originSectionId,
                            moreVideoSectionId,
                            it.getIdString(),
                            it,
                            "media_player",
                            true,
                            true,
                            method.name
                        )
                    }
                }
            }
        }

        override fun startPrevious(method: UsageEvent.PlaybackStartMethodData) {
            feedItem?.let {
                currentSection?.let { section ->
                    isStartedByUser = true
                    section.findPreviousItemOfType(it, "video")?.let { prevItem ->
                        val originSectionId = originSection?.remoteId
                        val moreVideoSectionId = moreVideosSection?.remoteId

                        VideoLauncher.playVideoItem(
                            this@TvVideoActivity,
                            originSectionId,
                            moreVideoSectionId,
                            prevItem.getIdString(),
                            prevItem,
                            "media_player",
                            true,
                            true,
                            method.name
                        )
                    }
                }
            }
        }
    }

    private fun loadFromIntent(intent: Intent) {
        videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        val originSectionId = intent.getStringExtra(EXTRA_ORIGIN_SECTION_ID)
        // Each section id is resolved against the user's sections. An id that is missing or
        // unknown leaves that section null.
        originSection = originSectionId?.let { FlipboardManager.instance.user.findSectionByRemoteId(it) }
        val moreVideosSectionId = intent.getStringExtra(EXTRA_MORE_VIDEOS_SECTION_ID)
        moreVideosSection = moreVideosSectionId?.let { FlipboardManager.instance.user.findSectionByRemoteId(it) }
        // moreVideosSection is preferred for navigation when it exists. For example, with origin A
        // and more-videos B, next and previous walk B.
        currentSection = if (moreVideosSection == null) originSection else moreVideosSection
        val feedItemId = intent.getStringExtra(EXTRA_FEED_ITEM_ID)
        // The item is looked up in moreVideosSection first and then in originSection. The result
        // passes through ActivityTypes.resolveItem before it is stored.
        val itemFromSection = moreVideosSection?.findItemByIdOrOriginal(feedItemId)
            ?: originSection?.findItemByIdOrOriginal(feedItemId)
        feedItem = ActivityTypes.resolveItem(itemFromSection)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        startMethod = intent.getStringExtra(EXTRA_START_METHOD)

        feedItem?.let {
            UsageLogger.logItemView(it, originSection, navFrom, null, null)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    private fun isFullscreenLayout(): Boolean {
        // Landscape always uses the fullscreen layout. Portrait uses it only for a portrait video
        // with the controls shown, so a landscape video in portrait always gets the preview
        // layout.
        return !isPortraitOrientation() || (isPortraitVideo() && isControlsShown)
    }

    private fun isPortraitOrientation(): Boolean {
        val orientation = DisplayUtil.getScreenOrientation(this)
        return orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    }

    private fun isPortraitVideo(): Boolean {
        // Width divided by height must fall strictly between 0 and 1. For example, 9:16 gives
        // 0.5625 and counts as portrait, 16:9 does not, and an unknown ratio of 0 does not.
        return videoComponent.getVideoAspectRatio() > 0f && videoComponent.getVideoAspectRatio() < 1.0f
    }

    private fun reportTimeSpent() {
        originSection?.let {
            // Time still running since the last resume is added when resumeTimeMillis is positive.
            // For example, 30000 ms active plus 5000 ms since resume emits 35000 for the origin
            // section.
            val currentTime = activeTimeMillis + if (resumeTimeMillis > 0) {
                System.currentTimeMillis() - resumeTimeMillis
            } else {
                0
            }
            SectionUsageTracker.registry.emit(
                SectionKey(it.remoteId, currentTime)
            )
        }
    }

    private fun loadAdTag(adTagUri: Uri?) {
        // Every ad outcome ends here: a URI on success, or null on completion or error. The
        // pending flag is always cleared afterwards. Playback starts here only if the activity is
        // resumed; otherwise onResume starts it later.
        videoComponent.setAdTagUri(adTagUri)
        if (isAdPending) {
            if (isResumed) {
                videoComponent.play()
            }
            isAdPending = false
        }
    }

    private fun startPlayback() {
        // Bind player
        videoComponent.bind(videoUrl, videoListener)

        // Bind ad
        val prerollAdManager = PrerollAdManager
        prerollAdManager.onVideoChanged()
        // Local copies of the two mutable properties allow the null checks below to smart-cast.
        val originSection = originSection
        val feedItem = feedItem
        // An ad is requested only when there is an origin section and an item that allows a
        // preroll. Every other case goes straight to loadAdTag(null).
        if (originSection != null && feedItem != null && feedItem.adPreRollOk) {
            isAdPending = true
            prerollAdManager.subscribeToForeground()
            prerollAdManager.tryToLoadAd(originSection, feedItem)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::loadAdTag)
                .doOnComplete { loadAdTag(null) }
                .doOnError { loadAdTag(null) }
                .subscribe(LoggingObserver())
        } else {
            loadAdTag(null)
        }
    }

    private fun reportItemViewed() {
        feedItem?.let {
            val currentTime = activeTimeMillis + if (resumeTimeMillis > 0) {
                System.currentTimeMillis() - resumeTimeMillis
            } else {
                0
            }

            log.d("VideoActivity item viewed time spent: $currentTime ")
            UsageLogger.logItemViewed(
                it,
                originSection,
                false,
                1,
                1,
                activeTimeMillis,
                navFrom,
                null
            )
        }
    }

    /**
     * Applies constraints cloned from one of two layout resources to the root ConstraintLayout. It
     * also changes which views the back/title group controls: the fullscreen layout includes the
     * title, and the preview shows only the back button.
     */
    private fun updateLayout() {
        val layout = findViewById<ConstraintLayout>(R.id.tv_video_main)
        if (isFullscreenLayout()) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.activity_video_tv)
            constraintSet.applyTo(layout)
            backTitleGroup.referencedIds = intArrayOf(R.id.item_title_view, R.id.back_button)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.activity_video_preview_tv)
            constraintSet.applyTo(layout)
            backTitleGroup.referencedIds = intArrayOf(R.id.back_button)
        }
    }

    override fun updateOrientation() {
        // The user orientation is what the orientation listener treats as "not overridden". It
        // stops acting until stop or the fullscreen button requests a sensor orientation again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override val screenName = "video"

    override fun finish() {
        log.d("TvVideoActivity finish")
        super.finish()
        reportTimeSpent()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The layout is rebuilt only when the orientation value actually changes. Other
        // configuration changes skip it. Clearing isControlsShown afterwards means a later
        // portrait relayout starts from the preview layout.
        if (lastOrientation != newConfig.orientation) {
            updateLayout()
            isControlsShown = false
            lastOrientation = newConfig.orientation
        }

        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log.d("TvVideoActivity onCreate")
        super.onCreate(savedInstanceState)

        touchInterceptEnabled = false
        isBottomSheetEnabled = true

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // All setup runs only when an intent is present.
        intent?.let {
            // The content view must be set before the bound views and the player are used.
            setContentView(R.layout.activity_video_preview_tv)

            videoComponent = VideoPlayer(playerView, loadingView, muted = false, controlView = playerControlView)

            updateLayout()
            // This must run before the section list is built, because the list needs originSection
            // and feedItem.
            loadFromIntent(it)

            // Tint the loading spinner white
            val drawable = loadingView.indeterminateDrawable
            drawable.colorFilter = ColorUtils.createColorFilter(Color.WHITE)
            playerControlView.mediaPlayerController = controllerListener

            // The video list is shown only when the origin section was resolved. Without it,
            // feedContainer stays empty.
            originSection?.let { section ->
                SectionVideoList(this, section, moreVideosSection, "media_player", feedItem).apply {
                    subscribe()
                    feedContainer.addView(recyclerView)
                    sectionView = this
                }
            }

            backButton.setOnClickListener { finish() }
            // Each touch-down toggles the control view. Returning true consumes every touch event
            // on the player view.
            playerView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (playerControlView.isVisible()) playerControlView.hide()
                    else playerControlView.show()
                }
                return@setOnTouchListener true
            }

            playerControlView.showHideCallback = { visible ->
                this@TvVideoActivity.backTitleGroup.visibility = if (visible) View.VISIBLE else View.GONE
            }

            orientationListener = object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    val isAutoRotationOn: Boolean = Settings.System.getInt(
                        this@TvVideoActivity.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        0
                    ) == 1

                    // The listener acts only when auto-rotate is on and a sensor orientation has
                    // been forced. Otherwise the system handles rotation.
                    if (isAutoRotationOn && this@TvVideoActivity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        // Readings within 5 degrees of 0 or 180 count as portrait. Readings within
                        // 5 degrees of 90 or 270 count as landscape, and anything else is ignored.
                        // For example, 92 is landscape, 178 is portrait, 45 does nothing, and -1
                        // gives abs 1 and falls into the portrait branch.
                        if (abs(orientation) >= 5 && abs(orientation - 180) >= 5) {
                            if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                                // Landscape orientation.

                                // Ignore the event now and wait for the next one, because we've finished a rotation
                                // to the portrait or landscape orientation.
                                if (isPortraitRequested) {
                                    isPortraitRequested = false
                                } else if (!isOrientationLocked) {
                                    this@TvVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                                }
                            }
                        } else {
                            // Portrait orientation.

                            // We skip the event, because we've finished a rotation to a portrait orientation.
                            if (isOrientationLocked) {
                                isOrientationLocked = false
                            } else if (!isPortraitRequested) {
                                this@TvVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    }
                }
            }
            orientationListener?.enable()

            // Playback starts last, after the player, intent data and listeners are all in place.
            startPlayback()
        }
    }

    override fun onDestroy() {
        log.d("TvVideoActivity onDestroy")
        super.onDestroy()
        // Orientation callbacks stop before the player is torn down.
        orientationListener?.disable()
        videoComponent.stop()
        sectionView?.unsubscribe()
        // The viewed item is reported after teardown, using the feedItem that is still loaded.
        reportItemViewed()
    }

    override fun onNewIntent(newIntent: Intent) {
        log.d("TvVideoActivity onNewIntent")
        super.onNewIntent(intent)
        setIntent(newIntent)

        // Reset state
        videoComponent.stop()
        isPlaybackComplete = false
        videoComponent.clear()
        progress = 0f
        reportedProgress = BooleanArray(PROGRESS_QUARTILES)
        isStartedByUser = false

        // Both reports must run before loadFromIntent replaces feedItem and originSection, so they
        // describe the item being left. The active time is then zeroed for the new item.
        reportItemViewed()
            reportTimeSpent()
            activeTimeMillis = 0
            loadFromIntent(intent)
            startPlayback()
            // The list is told which item is now current, so it can reflect the new selection.
            sectionView?.setFeedItem(feedItem)
        }

    override fun onPause() {
        log.d("TvVideoActivity onPause")
        super.onPause()
        // The controls are hidden on pause, so they are not left showing when the activity
        // returns.
        videoComponent.pause()
        playerControlView.hide()
    }

    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        log.d("TvVideoActivity onResume")
        super.onResume()
        // While an ad request is pending, playback is left to loadAdTag. This keeps content from
        // starting before the ad tag is set.
        if (!isAdPending) {
            videoComponent.play()
        }
    }

    companion object Launcher {
        /**
         * Sets the size of the reportedProgress array.
         */
        private const val PROGRESS_QUARTILES = 5

        private const val EXTRA_VIDEO_URL = "extra_video_url"
        private const val EXTRA_ORIGIN_SECTION_ID = "extra_origin_section_id"
        private const val EXTRA_MORE_VIDEOS_SECTION_ID = "extra_more_videos_section_id"

        private const val EXTRA_FEED_ITEM_ID = "extra_feed_item_id"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_START_METHOD = "extra_start_method"

        /**
         * Only the video URL and navFrom are always put into the intent. The section ids, the item
         * id and the start method are added only when they are non-null, and loadFromIntent reads
         * missing ones as null.
         */
        fun start(context: Context, videoUrl: String, navFrom: String, originSectionId: String?, moreVideosSectionId: String?,
                  feedItemId: String?, startNewTask: Boolean, startMethod: String?) {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_URL, videoUrl)

            originSectionId?.let {
                intent.putExtra(EXTRA_ORIGIN_SECTION_ID, it)
            }
            moreVideosSectionId?.let {
                intent.putExtra(EXTRA_MORE_VIDEOS_SECTION_ID, it)
            }

            feedItemId?.let {
                intent.putExtra(EXTRA_FEED_ITEM_ID, it)
            }

            intent.putExtra(EXTRA_NAV_FROM, navFrom)

            // With FLAG_ACTIVITY_SINGLE_TOP, an instance already at the top of the task receives
            // the intent in onNewIntent instead of a new instance being created.
            if (startNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            startMethod?.let {
                intent.putExtra(EXTRA_START_METHOD, it)
            }

            context.startActivity(intent)
        }
    }
}
