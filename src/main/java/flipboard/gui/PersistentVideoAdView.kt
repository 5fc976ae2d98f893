/*
 * Shows a VAST video ad as a floating card with a 16:9 player, a progress bar, a caption, a label,
 * a call-to-action and a close button. bindAd must run before any click, callback or visibility
 * event, because those read its lateinit fields. onMeasure sizes the children and computes
 * collapseDistance. onLayout places the children, derives the offsets for the fully collapsed
 * state, and reapplies the last collapse percent. The host drives setCollapseProgress from 0 to 1,
 * and setActive starts or stops both playback and the visibility timer. Player callbacks update
 * the progress bar and quartile tracking, and dismiss the card when the video completes.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.video.OmidVideoSession
import app.ads.video.VastUtils
import app.core.R
import app.storage.AdSessionListener
import app.util.getThemeColor
import app.util.inverseLerp
import app.util.setTextAndVisibility
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.board.AdTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isBriefing
import flipboard.util.VideoLauncher
import flipboard.util.VisibilityTimer
import flipboard.util.findActivity
import kotlin.math.max
import kotlin.math.roundToInt

class PersistentVideoAdView(
    context: Context,
    layoutResId: Int,
) : BaseLayoutView(context), AdSessionListener, VisibilityTimer.VisibilityListener,
        FloaterView<PersistentVideoAdView> {
    /**
     * Gap kept between the collapsed card's edges and the video and bars; used in the collapse
     * offsets and in collapseDistance.
     */
    private val edgeMargin = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_spacing)

    private val videoPlayerView: PlayerView
    private val playButton: View
    private val loadingIndicator: View
    private val videoAdController: VideoPlayer
    private val floaterContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView
    private val labelView: TextView
    private val ctaView: TextView
    private val closeView: View
    private val impressionTracker: VisibilityTimer

    private lateinit var section: Section
    private lateinit var adManager: AdManager
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String
    /**
     * Per-quartile fired flags, first taken from adManager and then replaced by whatever the
     * fullscreen player returns.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Created in bindAd only when vendor scripts exist and no impression was logged yet; finished
     * on rebind or once a visible duration is reported.
     */
    private var adVerificationSession: OmidVideoSession? = null
    private var dismissListener: OnIndexChangedListener? = null
    private var persistent: Boolean = false
    /**
     * Last progress value seen, so repeated progress callbacks with the same value are ignored.
     */
    private var lastProgress = 0f
    private var collapseDistance = 0
    /**
     * Offsets and scale below are computed in onLayout and describe the fully collapsed state;
     * setCollapseProgress multiplies them by the percent.
     */
    private var captionOffsetY = 0f
    private var labelOffsetY = 0f
    private var progressOffsetY = 0f
    private var labelOffsetX = 0f
    private var ctaOffsetY = 0f
    /**
     * Last percent applied; onLayout sets it to NaN to force a reapply, since NaN equals nothing.
     */
    private var lastCollapsePercent = 0f
    private var labelScaleX = 1f


    init {
        LayoutInflater.from(context).inflate(layoutResId, this)
        val pad = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_padding)
        setPadding(0, pad, 0, pad)
        setBackgroundColor(context.getThemeColor(android.R.attr.colorBackground))

        videoPlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
        playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)
        videoAdController = VideoPlayer(videoPlayerView, loadingIndicator, playButton)

        floaterContainer = findViewById<FrameLayout>(R.id.persistent_video_ad_floater).apply {
            // Pauses the inline player, opens fullscreen at the inline start position, and hands
            // over the fired-quartile flags.
            setOnClickListener {
                videoAdController.pause()
                VideoLauncher.playVideoFromView(
                    activity = findActivity(this),
                    view = this,
                    feedItem = adItem,
                    videoUrl = videoUrl,
                    impressionValues = adItem.videoInfo?.metric_values,
                    isPortrait = false,
                    previewSeekTo = videoAdController.startPosition.toInt(),
                    firedQuartileMetrics = firedQuartileMetrics,
                    fromSection = section,
                    onResult = { intent ->
                        if (intent != null) {
                            // The returned extras carry the updated quartile flags and the
                            // fullscreen position, so inline playback resumes where fullscreen
                            // stopped.
                            with(intent.extras) {
                                if (this != null) {
                                    (getBooleanArray("video_fired_imp"))?.also {
                                        firedQuartileMetrics = it
                                    }
                                    videoAdController.seekTo(getInt("vast_seek_to"))
                                    // A fullscreen run that finished dismisses the card the same
                                    // way the close button does.
                                    if (getBoolean("result_data_playback_completed")) {
                                        adItem.getFlintAd()?.position?.let { dismissListener?.onIndexChanged(it) }
                                        adManager.enablePlacement()
                                    }
                                }
                            }
                        }
                    }
                )

                // Fullscreen is tracked as soon as it is launched, not when it returns.
                AdTracker.trackFullscreen(
                    adMetricValues = adItem.videoInfo?.metric_values,
                    ad = adItem.getFlintAd(),
                    videoSession = adVerificationSession,
                    trackingData = VastUtils.getTrackings(adItem.VAST),
                    ngl = adManager.isBriefing()
                )
            }
        }
        progressBar = findViewById(R.id.persistent_video_ad_progress)
        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        ctaView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
            setOnClickListener {
                // Pauses first, logs the click with the VAST click trackings, then opens the
                // click-through URL.
                videoAdController.pause()
                FLAdManager.logAdClick(adItem.clickValue, VastUtils.getClickTrackings(adItem.VAST), adItem.getFlintAd(), true)
                FLAdManager.handleAdClick(findActivity(this), null, adItem.getFlintAd(), VastUtils.getClickThroughUrl(adItem.VAST))
            }
        }
        closeView = findViewById<View>(R.id.persistent_video_ad_close).apply {
            // Shown only near the end of the collapse
            visibility = INVISIBLE
            // Matches the alpha that setCollapseProgress gives the close view for any percent
            // below 0.9.
            alpha = 0f
            setOnClickListener {
                // Each dismissal path reports the ad's position to the listener and re-enables the
                // ad placement.
                adItem.getFlintAd()?.position?.let { dismissListener?.onIndexChanged(it) }
                adManager.enablePlacement()

                // Progress is logged as a whole percent, e.g. 42.7 becomes 42.
                FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_dismissed",
                    Bundle().apply { putInt("progress", progressBar.getProgress().toInt()) })
            }
        }
        // Calls onVisibleStarted and onVisibleDuration on this view; setActive switches it on and
        // off.
        impressionTracker = VisibilityTimer(this)
    }

    /**
     * Clears the player and resets progress first. If the ad has no item or no MP4 URI, nothing
     * after that reset is bound.
     */
    fun bindAd(adManager: AdManager, section: Section, ad: Ad, isPersistent: Boolean = false) {
        videoAdController.clear()
        lastProgress = 0f
        ad.item?.let { item ->
            adItem = item
            this.section = section
            // Takes the widest MP4 from the first creative's linear media files.
            val selectedVideo = VastUtils.selectWidestMp4(item.VAST?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles)
            selectedVideo?.uri?.also { uri ->
                videoUrl = uri
                videoAdController.bind(uri, playerCallbacks)
                persistent = isPersistent
                this.adManager = adManager
                firedQuartileMetrics = adManager.getAdFlags(ad)
                val vendorScripts = adItem.getFlintAd()?.vendor_verification_scripts
                val alreadyMeasured = adItem.getFlintAd()?.impressionLogged ?: false
                // Any previous session is finished before it is replaced, so only one is open per
                // bind.
                adVerificationSession?.finishSession()
                adVerificationSession = if (vendorScripts != null && !alreadyMeasured) {
                    OmidVideoSession.create(videoPlayerView, context, vendorScripts)
                } else {
                    null
                }
                setTextAndVisibility(captionView, adItem.caption)
                // cta_text is preferred, with callToActionText as the fallback.
                setTextAndVisibility(ctaView, adItem.cta_text ?: adItem.callToActionText)
            }
        }
    }

    override fun setCollapseProgress(percent: Float) {
        if (lastCollapsePercent == percent) {
            return
        }
        lastCollapsePercent = percent

        // Shrinks linearly from full size to half, e.g. percent 0.4 gives 0.8.
        val collapseScale = 1f - (0.5f * percent)

        // Clamped to 0..0.1 and inverted: percent 0 gives 1, 0.05 gives 0.5, and 0.1 or more gives
        // 0.
        val alphaInStartFade = 1f - inverseLerp(percent.coerceAtMost(0.1f), 0f, 0.1f)
        // Clamped to at least 0.9: anything up to 0.9 gives 0, 0.95 gives 0.5, and 1 gives 1.
        val alphaInEndFade = inverseLerp(percent.coerceAtLeast(0.9f), 0.9f, 1f)
        // Label and CTA are visible only at the two ends: fading out over 0..0.1, hidden in
        // between, and fading back in over 0.9..1.
        val alphaIn = when {
            percent in 0f..0.1f -> alphaInStartFade
            percent in 0.9f..1f -> alphaInEndFade
            else -> 0f
        }

        // Pivots are set to 0,0 in onMeasure, so the video shrinks toward its top-left corner.
        floaterContainer.scaleX = collapseScale
        floaterContainer.scaleY = collapseScale
        floaterContainer.translationY = captionOffsetY * percent
        progressBar.scaleX = collapseScale
        progressBar.translationY = progressOffsetY * percent

        // Views already GONE are skipped, so this method never makes them visible.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = alphaInStartFade
            captionView.visibility = if (alphaInStartFade == 0f) INVISIBLE else VISIBLE
        }
        if (labelView.visibility != View.GONE) {
            // The label jumps to its collapsed spot at the halfway point, where alphaIn is 0, so
            // the jump is not seen.
            labelView.translationX = if (percent <= 0.5f) 0f else labelOffsetX
            labelView.translationY = if (percent <= 0.5f) 0f else labelOffsetY
            labelView.scaleX = if (percent <= 0.5f) 1f else labelScaleX
            labelView.scaleY = if (percent <= 0.5f) 1f else labelScaleX
            labelView.alpha = alphaIn
        }
        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = percent * ctaOffsetY
            ctaView.alpha = alphaIn
            ctaView.visibility = if (alphaIn == 0f) INVISIBLE else VISIBLE
        }

        // The close button only fades in over the last tenth of the collapse.
        closeView.alpha = alphaInEndFade
        closeView.visibility = if (alphaInEndFade != 0f) VISIBLE else INVISIBLE
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            videoAdController.play()
        } else {
            videoAdController.stop()
        }
        impressionTracker.setActive(active)
        // Returns the requested state unchanged.
        return active
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentRight = r - l - paddingRight
        // Floater, progress bar and caption are stacked from the top padding down.
        var childTop = paddingTop + BaseLayoutView.layoutChild(floaterContainer, paddingTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        childTop += BaseLayoutView.layoutChild(progressBar, childTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        childTop += BaseLayoutView.layoutChild(captionView, childTop, contentLeft, contentRight, Gravity.LEFT)

        val labelHeight = BaseLayoutView.heightWithMargins(labelView)
        val ctaHeight = BaseLayoutView.heightWithMargins(ctaView)
        val labelCtaCenterHeight = max(labelHeight, ctaHeight)
        // Label and CTA share one row, each centred on the taller of the two; e.g. label 40 and
        // CTA 60 put the label 10 lower.
        BaseLayoutView.layoutChild(labelView, childTop + (labelCtaCenterHeight - labelHeight) / 2, contentLeft, contentRight, Gravity.LEFT)
        BaseLayoutView.layoutChild(ctaView, childTop + (labelCtaCenterHeight - ctaHeight) / 2, contentLeft, contentRight, Gravity.RIGHT)

        // The close button sits at collapseDistance, the row where the collapsed card's top lies.
        val top = collapseDistance
        val actionCenterHeight = max(labelView.height, closeView.height)
        BaseLayoutView.layoutChild(closeView, top + (actionCenterHeight - closeView.height) / 2, contentLeft, contentRight, Gravity.RIGHT)

        val totalHeight = b - t

        // At percent 1 this moves the video's top to collapseDistance plus edgeMargin.
        captionOffsetY = (edgeMargin + top - floaterContainer.top).toFloat()
        // Moves the progress bar's bottom to edgeMargin above the view's bottom edge.
        progressOffsetY = (totalHeight - edgeMargin - progressBar.bottom).toFloat()
        // Lines the label's right edge up with the close button's left edge, centred on the close
        // row.
        labelOffsetX = (closeView.left - labelView.right).toFloat()
        labelOffsetY = (top + (actionCenterHeight - labelView.height) / 2 - labelView.top).toFloat()
        // Space left of the close button beside the half-size video; e.g. close left 900, video
        // 1000, margin 16 gives 368, so a 460-wide label scales to 0.8.
        val labelClippingBoundsWidth = closeView.left - floaterContainer.width * 0.5f - edgeMargin * 2
        labelScaleX = if (labelClippingBoundsWidth < labelView.width) {
            labelClippingBoundsWidth / labelView.width
        } else {
            1f
        }
        ctaOffsetY = (totalHeight - edgeMargin - ctaView.bottom).toFloat()
        // The new offsets only take effect by forcing setCollapseProgress past its equality check.
        val percent = lastCollapsePercent
        lastCollapsePercent = Float.NaN
        setCollapseProgress(percent)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // Width available to the video after padding and the floater's margins; height follows
        // 16:9, e.g. 1600 gives 900.
        val horizontalSpace = widthSize - paddingLeft - paddingRight - (floaterContainer.layoutParams as MarginLayoutParams).run { leftMargin + rightMargin }
        val aspectRatio = 16f / 9f
        val videoAdHeight = (horizontalSpace / aspectRatio).roundToInt()

        floaterContainer.measure(
                MeasureSpec.makeMeasureSpec(horizontalSpace, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(videoAdHeight, MeasureSpec.EXACTLY)
        )
        var totalHeight = BaseLayoutView.heightWithMargins(floaterContainer)

        measureChildWithHelper(progressBar, widthMeasureSpec, heightMeasureSpec)
        totalHeight += BaseLayoutView.heightWithMargins(progressBar)
        measureChildWithHelper(captionView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += BaseLayoutView.heightWithMargins(captionView)

        measureChildWithHelper(ctaView, widthMeasureSpec, heightMeasureSpec)
        // The label is measured with the CTA's horizontal usage taken out, because both share one
        // row.
        measureChildWithMargins(labelView, widthMeasureSpec, BaseLayoutView.horizontalUsed(ctaView), heightMeasureSpec, 0)
        totalHeight += max(
                BaseLayoutView.heightWithMargins(ctaView),
                BaseLayoutView.heightWithMargins(labelView)
            )

        // The close button adds no height because it overlaps the collapsed row.
        measureChildWithHelper(closeView, widthMeasureSpec, heightMeasureSpec)

        totalHeight += paddingTop + paddingBottom

        // Full height minus the collapsed card (margin, half-height video, progress bar, margin);
        // e.g. 1300 - (16 + 450 + 8 + 16) = 810.
        collapseDistance = totalHeight - (edgeMargin + (floaterContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + edgeMargin)

        // Video and progress bar scale from their left; the label scales from its right-centre,
        // toward the close button.
        floaterContainer.pivotX = 0f
        floaterContainer.pivotY = 0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2f
        progressBar.pivotX = 0f

        setMeasuredDimension(widthSize, totalHeight)
    }

    /**
     * Sends the viewed metric with the visible time, then ends verification. A later
     * onVisibleStarted has no session to start until the next bindAd.
     */
    override fun onVisibleDuration(timeSpentMillis: Long) {
        adItem.getAdMetricValues()?.viewed?.also {
            FLAdManager.sendMetricWithCounts(it, timeSpentMillis, null, null, adManager.isBriefing())
        }
        adVerificationSession?.finishSession()
        adVerificationSession = null
    }

    override fun getCollapseDistance(): Int {
        return collapseDistance
    }

    override fun setOnFloaterDismissListener(listener: OnIndexChangedListener) {
        dismissListener = listener
    }

    override fun getView(): PersistentVideoAdView {
        return this
    }

    /**
     * Notes a visible ad whose impression is not logged yet, then starts the verification session
     * if one exists.
     */
    override fun onVisibleStarted() {
        adItem.getFlintAd()?.apply {
            if (!impressionLogged) {
                AdManager.logVisibleWithoutImpression()
            }
            adVerificationSession?.startSession()
        }
    }

    /**
     * Passed to the player in bindAd.
     */
    private val playerCallbacks = object : VideoPlayer.VideoPlayerCallbacks {
        override fun onPlayingChanged(playing: Boolean) {}

        // Tells verification the media loaded once buffering completes.
        override fun onBufferingComplete() {
            adVerificationSession?.sendLoaded(true)
        }

        // Progress is a 0..100 percent. View updates are posted to the view's thread, and reaching
        // exactly 100 dismisses the card.
        override fun onProgress(progress: Float, positionMillis: Long) {
            if (lastProgress != progress) {
                lastProgress = progress
                post {
                    progressBar.setProgress(progress)
                    if (progress == 100f) {
                        adItem.getFlintAd()?.position?.let { dismissListener?.onIndexChanged(it) }
                        adManager.enablePlacement()
                    }
                }
                // Quartile tracking runs only when progress changes, so it uses the shared fired
                // flags each time.
                AdTracker.trackPlaybackPercent(
                    adItem,
                    progress.toInt(),
                    adItem.videoInfo?.metric_values,
                    adVerificationSession,
                    positionMillis.toFloat(),
                    context,
                    VastUtils.getTrackings(adItem.VAST),
                    firedQuartileMetrics,
                    false,
                    adManager.isBriefing(),
                    persistent)
            }
        }

        override fun onSessionEnd(durationMillis: Long, rebufferCount: Int) {
            // Playback duration is reported only when more than 1 ms was played.
            if (durationMillis > 1) {
                adItem.videoInfo?.metric_values?.playback_duration?.let {
                    FLAdManager.sendMetricValue(it, durationMillis, adItem.getFlintAd(), false, false, adManager.isBriefing())
                }
            }
        }
    }
}
