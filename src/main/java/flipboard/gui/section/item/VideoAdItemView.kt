/*
 * Shows a sponsored video in a section feed in one of two modes: a VAST ad, when the bound item
 * carries VAST data, or a plain promoted video. bindItem stores the item, applies colors and text,
 * and creates a verification session. Measuring does the rest of the setup: it picks the widest
 * MP4, decides whether the video is vertical, resolves the video URL, then wires click listeners
 * before it sizes the label, video frame, text and footer. The visibility timer's start and
 * duration callbacks send the loop, watched-time and viewed metrics. The playback-state stream
 * toggles the progress bar, play button, footer and fallback image. Because hasVast, feedItem and
 * videoInfo are read during measure and layout, bindItem has to run before the first measure pass.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.R
import app.ads.video.OmidVideoSession
import app.ads.video.VastUtils
import app.util.ColorUtils
import app.events.AdSubscriber
import app.util.getThemeColor
import app.util.setTextAndVisibility
import app.storage.AdSessionListener
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindViewFromView
import flipboard.gui.board.AdTracker
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher
import flipboard.util.VisibilityTimer
import flipboard.util.bindToView
import flipboard.util.findActivity
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Acts as a section item and a detail item, and as the visibility listener of its own
 * VisibilityTimer, which calls onVisibleStarted and onVisibleDuration as setActive switches
 * tracking on and off.
 */
class VideoAdItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) :
  BaseLayoutView(context, attrs, defStyle), SectionItem, AdSessionListener, FlipmagDetailView.DetailItem,
  VisibilityTimer.VisibilityListener {
  /**
   * Null until bindItem runs, which is why nearly every use goes through a safe call.
   */
  var feedItem: FeedItem? = null

  var section: Section? = null
  private var videoInfo: Ad.VideoInfo? = null
  /**
   * Chooses the VAST or the plain promoted path in binding, measuring, layout, clicks and metrics.
   */
  private var hasVast = false
  private var blend = false

  /**
   * Recolors at once, but applyColors also reads vertical, which only changes during onMeasure.
   */
  fun setBlend(blend: Boolean) {
    this.blend = blend
    applyColors()
  }

  override fun getItem(): FeedItem? = feedItem
  /**
   * Computed in onMeasure whenever the measured size changes; it stays false before the first
   * measure pass.
   */
  private var vertical = false
  private var isActive = false
  /**
   * Set only in onMeasure; null there means no playable source, so the fallback image is shown.
   */
  private var videoUrl: String? = null
  /**
   * Created only when the ad lists vendor verification scripts; stays null otherwise, so every use
   * is a safe call.
   */
  private var verificationSession: OmidVideoSession? = null
  /**
   * -1 means no pending seek; only a value above zero is applied, and it is cleared when playback
   * reaches Prepared.
   */
  private var seekPosition = -1

  /**
   * Prefers the VAST media file URI and otherwise uses the poster image's video URL.
   */
  private fun resolveVideoUrl(mediaFile: MediaFile?): String? {
    return mediaFile?.uri ?: feedItem?.posterImage?.videoURL
  }

  /**
   * With a media file, the video counts as vertical in two cases: it is taller than wide, or its
   * aspect ratio is within 0.2 of the view's. For example, 1920x1080 media (0.5625) in a 1000x600
   * view (0.6) differs by 0.0375 and counts as vertical. Blend mode always gives false here.
   * Without a media file, the flag from videoInfo is used, defaulting to false.
   */
  private fun isVerticalVideo(
    mediaFile: MediaFile?,
    viewWidth: Int,
    viewHeight: Int
  ): Boolean {
    return if (mediaFile != null) {
      blend.not() && (mediaFile.height.toFloat() / mediaFile.width > 1 || abs(
        viewHeight.toFloat() / viewWidth - mediaFile.height.toFloat() / mediaFile.width
      ) < 0.2f)
    } else {
      videoInfo?.vertical ?: false
    }
  }

  /**
   * Views are looked up lazily from the inflated layout; the four bound below belong to the VAST
   * footer.
   */
  private val promotedLabel: FLTextView by bindViewFromView(R.id.promoted_label)
  private val videoFrame: FrameLayout by bindViewFromView(R.id.video_frame)
  private val videoText: LinearLayout by bindViewFromView(R.id.promoted_video_text_layout)
  private val playButton: ImageView by bindViewFromView(R.id.play_video_button)
  private val videoView: FLFlippableVideoView by bindViewFromView(R.id.action_video_view)
  private val progressBar: ProgressBar by bindViewFromView(R.id.video_progress)
  private val fallbackImage: FLMediaView by bindViewFromView(R.id.fallback_image)
  val title: FLTextView by bindViewFromView(R.id.promoted_video_title)
  val description: FLTextView by bindViewFromView(R.id.promoted_video_description)
  private val callToActionView: FLTextView by bindViewFromView(R.id.promoted_video_call_to_action)

  private val vastCallToActionButton: TextView by bindViewFromView(R.id.button)
  private val vastLabel: TextView by bindViewFromView(R.id.branding_label)
  private val captionTextView: TextView by bindViewFromView(R.id.detail_text)
  private val vastFooterLayout: View by bindViewFromView(R.id.vast_footer)

  /**
   * Registers this view as its listener, so switching it with setActive drives onVisibleStarted
   * and onVisibleDuration.
   */
  private val visibilityTracker = VisibilityTimer(this)
  /**
   * Five flags are passed to AdTracker.trackPlaybackPercent and to the fullscreen player; the
   * array returned under "video_fired_imp" replaces this one.
   */
  private var firedQuartiles = booleanArrayOf(false, false, false, false, false)
  /**
   * Counts how often this item's ad object is emitted on recentAds during one visible period; it
   * is reset at each visible start.
   */
  private val viewedCount = AtomicInteger()
  /**
   * Content is visible, but has the user navigated away from the parent view
   */
  private var isCurrentPage: Boolean = true

  /**
   * Only stored here; setActive reads it the next time it runs.
   */
  override fun setIsCurrentPage(isCurrentPage: Boolean) {
    this.isCurrentPage = isCurrentPage
  }

  override fun setClickListener(component: Int, onClickListener: OnClickListener) {
    // no internal clicks
  }

  override fun getView(): VideoAdItemView = this

  /**
   * Runs when a visible period ends. The loop metric sends loopCount + 1, so a count of 1 sends 2,
   * and the count is then reset. For VAST, the watched time is sent when it exceeds 1. The viewed
   * metric carries the time spent and the recentAds count.
   */
  override fun onVisibleDuration(timeSpentMillis: Long) {
    // Skipped when the video view is hidden, as after showFallbackImage.
    videoInfo?.metric_values?.loops?.let { loops ->
      if (videoView.visibility == View.VISIBLE) {
        FLAdManager.sendMetricValue(
          videoInfo?.metric_values?.loops,
          videoView.loopCount.toLong() + 1,
          item?.getFlintAd(),
          false,
          null,
        false
        )
        videoView.resetLoopCount()
      }
    }
    if (hasVast) {
      videoInfo?.metric_values?.let { metricValues ->
        metricValues.playback_duration?.let { metric ->
          videoView.getTotalWatchedTime().let { totalWatchedTime ->
            if (totalWatchedTime > 1) {
              FLAdManager.sendMetricValue(
                metric,
                totalWatchedTime,
                item?.getFlintAd(),
                false,
                null,
              false
              )
            }
          }
        }
      }
    }
    feedItem?.getAdMetricValues()?.viewed?.let { metricValue ->
      val viewedCountValue = viewedCount.get()
      // A count of zero is sent as null rather than 0.
      FLAdManager.sendMetricWithCounts(
        metricValue,
        timeSpentMillis,
        null,
        viewedCountValue.takeIf { it != 0 },
        false
      )
    }
    // Ends the recentAds subscription opened in onVisibleStarted.
    adSubscription?.dispose()
    adSubscription = null
    // For non-VAST ads the session is finished and a new one is created, so the next visible start
    // begins and records an impression on a fresh session; VAST sessions are finished in
    // onDetachedFromWindow instead.
    if (!hasVast) {
      verificationSession?.finishSession()
      loadVerificationScripts()
    }
  }

  /**
   * Starts the verification session; an impression is recorded here only for non-VAST ads.
   */
  override fun onVisibleStarted() {
    verificationSession?.startSession()
    verificationSession?.let { session ->
      if (!hasVast) {
        session.recordImpression()
      }
    }

    viewedCount.set(0)
    // The identity check (===) counts only emissions of the very ad object this item holds.
    adSubscription = FLAdManager.recentAds.observable.doOnNext { ad ->
      if (ad === feedItem?.getFlintAd()) {
        viewedCount.incrementAndGet()
      }
    }.subscribe()
  }

  //true to set visible, false otherwise
  override fun setActive(active: Boolean): Boolean {
    // Visible only when active and on the current page: active=true with isCurrentPage=false gives
    // false, and the tracker is switched off.
    var isVisible = active

    if (active) {
      isVisible = isCurrentPage
    }
    visibilityTracker.setActive(isVisible)

    if (isActive != isVisible) {
      isActive = isVisible
    }
    return isVisible
  }

  override fun isInteractive(): Boolean {
    return false //all clicks are handled by the container
  }

  override fun isItemVisible(offset: Int): Boolean {
    return false
  }

  /**
   * Only non-VAST items have a text block to size. It picks the small or regular dimensions and
   * measures videoText with remainingHeight as an UNSPECIFIED hint.
   */
  private fun measureTextViews(
    useSmallerText: Boolean,
    widthMeasureSpec: Int,
    remainingHeight: Int
  ) {
    if (!hasVast) {
      val resources = resources
      val titleSize: Int
      val buttonTextSize: Int
      val textLeftPadding: Int
      val textTopPadding: Int
      if (useSmallerText) {
        titleSize = resources.getDimensionPixelSize(R.dimen.promoted_video_title_size_small)
        buttonTextSize = resources.getDimensionPixelSize(R.dimen.promoted_video_text_size_small)
        textLeftPadding = resources.getDimensionPixelSize(R.dimen.promoted_video_text_padding_horizontal_small)
        textTopPadding = resources.getDimensionPixelSize(R.dimen.promoted_video_text_padding_vertical_small)
      } else {
        titleSize = resources.getDimensionPixelSize(R.dimen.promoted_video_title_size)
        buttonTextSize = resources.getDimensionPixelSize(R.dimen.promoted_video_text_size)
        textLeftPadding = resources.getDimensionPixelSize(R.dimen.promoted_video_text_padding_horizontal)
        textTopPadding = resources.getDimensionPixelSize(R.dimen.promoted_video_text_padding_vertical)
      }
      title.applyTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
      description.applyTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
      callToActionView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
      videoText.setPadding(
        textLeftPadding,
        textTopPadding,
        textLeftPadding,
        textTopPadding
      )
      measureChildView(
        videoText,
        widthMeasureSpec, MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.UNSPECIFIED)
      )
    }
  }

  /**
   * hasVast must be set before bindItemContent and loadVerificationScripts, because both branch on
   * it.
   */
  override fun bindItem(
    sect: Section,
    item: FeedItem
  ) {
    section = sect
    feedItem = item
    videoInfo = item.videoInfo
    hasVast = feedItem?.VAST != null
    applyColors()
    if (hasVast) {
      // The footer stays invisible until showPlayControls or showFallbackImage makes it visible.
      vastFooterLayout.visibility = View.INVISIBLE
    } else {
      // Uses the item's reason text, or the default promoted-video string when there is none.
      item.reason?.text?.let { reasonText ->
        promotedLabel.text = reasonText
      } ?: run {
        promotedLabel.text = context.getString(R.string.promoted_video_text)
      }
    }
    bindItemContent()
    loadVerificationScripts()
    videoView.setOnBufferingUpdateListener(bufferingListener)
    tag = item
  }

  /**
   * In blend mode with a landscape video, theme colors and the bold typeface are used. Otherwise
   * the item's hex colors apply, falling back to the theme text color and a black background, with
   * the bold serif title.
   */
  private fun applyColors() {
    val textColor: Int
    val backgroundColor: Int
    if (blend && !vertical) {
      textColor = getContext().getThemeColor(R.attr.primaryTextColor)
      backgroundColor = getContext().getThemeColor(R.attr.primaryBackgroundColor)
      title.setTypeface(FlipboardManager.instance.boldTypeface)
    } else {
      textColor = feedItem?.textColor?.let {
        ColorUtils.parseHexColor(it)
      } ?: getContext().getThemeColor(R.attr.primaryTextColor)
      backgroundColor = feedItem?.backgroundColor?.let {
        ColorUtils.parseHexColor(it)
      } ?: Color.BLACK
      title.setTypeface(FlipboardManager.instance.boldSerifTypeface)
    }
    title.setTextColor(textColor)
    description.setTextColor(textColor)
    callToActionView.setTextColor(textColor)
    promotedLabel.setTextColor(textColor)
    videoFrame.setBackgroundColor(backgroundColor)
    videoView.setBackgroundColor(backgroundColor)
    setBackgroundColor(backgroundColor)
  }

  private fun loadVerificationScripts() {
    // VAST sessions watch the video view, and others watch this whole view; a new session replaces
    // the stored reference.
    item?.getFlintAd()?.vendor_verification_scripts?.let { verificationUrls ->
      verificationSession = OmidVideoSession.create(
        if (hasVast) videoView else this,
        context, verificationUrls
      )
    }

  }

  /**
   * Only blend mode with a landscape video recolors the VAST footer; otherwise the layout's own
   * colors stay.
   */
  private fun applyVastColors() {
    if (blend && !vertical) {
      vastCallToActionButton.setTextColor(
        context.getThemeColor(
          R.attr.accentTextColor
        )
      )
      vastCallToActionButton.setBackgroundResource(R.drawable.blend_cta_background)
      vastLabel.setTextColor(context.getThemeColor(R.attr.accentTextColor))
      captionTextView.setTextColor(context.getThemeColor(R.attr.primaryTextColor))
    }
  }

  /**
   * Called from onMeasure on every size change, and each call replaces the earlier listeners.
   */
  private fun setupClickListeners() {
    if (hasVast && videoUrl != null) {
      setOnClickListener {
        // Without a connection, a toast is shown instead of the fullscreen player.
        if (FlipboardManager.instance.ioClient.hasConnection()) {
          //launch activity to play full screen
          videoView.pauseVideo()
          val duration = videoView.duration
          // Within 500 ms of the end the seek is dropped: with a 30000 ms duration, 29700 passes
          // -1, while 12000 passes 12000.
          val at_end =
            duration - videoView.currentPosition < 500
          seekPosition =
            if (duration > 0 && !at_end) videoView.currentPosition else -1
          VideoLauncher.playVideoFromView(
            this@VideoAdItemView.findActivity(),
            this@VideoAdItemView, feedItem,
            videoUrl, videoInfo?.metric_values, vertical, seekPosition, firedQuartiles,
            section,
            { data ->
              if (data != null) {
                // When the fullscreen player returns extras, its quartile flags and seek point are
                // taken over. A missing seek key gives 0, which the Prepared handler ignores.
                val bundle = data.extras
                if (bundle != null) {
                  firedQuartiles = bundle.getBooleanArray("video_fired_imp")
                      ?: firedQuartiles
                  seekPosition = bundle.getInt("vast_seek_to")
                }
              }
            })
          AdTracker.trackFullscreen(
            feedItem?.getAdMetricValues(),
            feedItem?.getFlintAd(),
            verificationSession,
            VastUtils.getTrackings(feedItem?.VAST),
            false
          )
        } else {
          Toast.makeText(
            context,
            R.string.video_fullscreen_not_supported,
            Toast.LENGTH_SHORT
          ).show()
        }
      }
      // Progress is reported on every callback; at 100 the play button is shown again, posted to
      // the main thread.
      videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
        override fun onProgress(percentComplete: Int) {
          AdTracker.trackPlaybackPercent(
            feedItem,
            percentComplete,
            videoInfo?.metric_values,
            verificationSession,
            videoView.getDuration().toFloat(),
            context,
            VastUtils.getTrackings(feedItem?.VAST),
            firedQuartiles,
            false,
            false
          )
          if (percentComplete == 100) { //reached end of video
            FlipboardManager.instance.runFunctionOnMainThread {
              playButton.setVisibility(View.VISIBLE)
            }
          }
        }
      })
      // Hides the button and restarts inline playback.
      playButton.setOnClickListener {
        playButton.visibility = View.GONE
        videoView.playVideo()
      }
    } else {
      // For non-VAST items, the video frame opens the video activity only when a URL was resolved.
      // The rest of the view and the text block log the ad click and then open the ad's source
      // URL.
      if (videoUrl != null) {
        videoFrame.setOnClickListener {
          videoInfo?.let { videoInfo ->
            VideoLauncher.startVideoActivity(context, videoInfo, section)
          }
          AdTracker.trackFullscreen(
            feedItem?.getAdMetricValues(), feedItem?.getFlintAd(),
            ngl = false
          )
        }
      }
      val onCtaClickListener = OnClickListener {
        FLAdManager.logAdClick(
          feedItem?.clickValue, feedItem?.clickTrackingUrls,
          feedItem?.getFlintAd(), false
        )
        FLAdManager.handleAdClick(
          this@VideoAdItemView.findActivity(),
          section, feedItem?.getFlintAd(), feedItem?.sourceURL
        )
      }
      setOnClickListener(onCtaClickListener)
      videoText.setOnClickListener(onCtaClickListener)
    }
  }

  private fun bindItemContent() {
    feedItem?.let { item ->
      if (hasVast) {
        // Looping stays off for VAST ads, so playback reaches 100 percent and shows the replay
        // button.
        videoView.setLooping(false) //don't loop vast videos
        vastLabel.setTextAndVisibility(item.reason?.text)
        captionTextView.setTextAndVisibility(item.caption)
        vastCallToActionButton.setTextAndVisibility(
          item.cta_text ?: item.callToActionText
        )
        // Stores the current position, or -1 while the duration is unknown, before it logs the
        // VAST click trackings and opens the click-through URL.
        vastCallToActionButton.setOnClickListener {
          seekPosition =
            if (videoView.duration <= 0) -1 else videoView.currentPosition
          FLAdManager.logAdClick(
            feedItem?.clickValue, VastUtils.getClickTrackings(feedItem?.VAST),
            feedItem?.getFlintAd(), false
          )
          FLAdManager.handleAdClick(
            this@VideoAdItemView.findActivity(),
            section, feedItem?.getFlintAd(),
            VastUtils.getClickThroughUrl(feedItem?.VAST)
          )
        }
      } else {
        // Non-VAST items show the title and description, and a call to action from cta_text or
        // callToActionText.
        title.text = item.title
        description.text = item.description
        val callToAction = item.cta_text ?: feedItem?.callToActionText
        callToActionView.setTextAndVisibility(callToAction)
      }
    }
  }

  /**
   * Colors are applied before any item is bound, so the theme text color and a black background
   * show at first. The playback-state subscription is made once for the view's lifetime.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()
    applyColors()

    callToActionView.paintFlags =
      callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    videoView.getVideoStateObservable().doOnNext { event ->
      event.state?.let { state ->
        when (state) {
          FLFlippableVideoView.PlaybackState.Preparing -> {
            progressBar.visibility = View.VISIBLE
          }
          FLFlippableVideoView.PlaybackState.Prepared -> {
            // A pending seek from a fullscreen return or a CTA click is applied once and then
            // cleared.
            if (seekPosition > 0) {
              videoView.seekToPosition(seekPosition)
              seekPosition = -1
            }
          }
          FLFlippableVideoView.PlaybackState.Playing, FLFlippableVideoView.PlaybackState.Paused, FLFlippableVideoView.PlaybackState.Stopped -> {
            showPlayControls()
          }
          // Reports the error, and swaps in the poster image only when the item has one.
          FLFlippableVideoView.PlaybackState.Error -> {
            CrashReporter.reportException(IllegalStateException("Error playing video"))
            if (feedItem?.posterImage != null) {
              showFallbackImage()
            }
          }
          else -> {}
        }
      }
    }.subscribe(AdSubscriber())


  }

  /**
   * Loads the poster's medium image, hides the video and spinner, then shows the same controls as
   * showPlayControls.
   */
  private fun showFallbackImage() {
    ImageManager.createBuilder(context)
      .load(feedItem?.posterImage?.mediumURL).into(fallbackImage)
    fallbackImage.visibility = View.VISIBLE
    videoView.setVisibility(View.GONE)
    progressBar.visibility = View.GONE
    if (hasVast) {
      vastFooterLayout.visibility = View.VISIBLE
      playButton.visibility = View.GONE
    } else {
      vastFooterLayout.visibility = View.GONE
      playButton.visibility = View.VISIBLE
    }
  }

  /**
   * VAST ads show the footer without the play button; others show the play button and hide the
   * footer.
   */
  private fun showPlayControls() {
    if (hasVast) {
      vastFooterLayout.visibility = View.VISIBLE
      playButton.visibility = View.GONE
    } else {
      vastFooterLayout.visibility = View.GONE
      playButton.visibility = View.VISIBLE
    }
    progressBar.visibility = View.GONE
  }

  /**
   * videoUrl is only set in onMeasure, so this subscribes only when an earlier measure pass
   * resolved a URL. Each time the network becomes available again, playback restarts.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (videoUrl != null) {
      FlipboardManager.instance.ioClient.stateObservable.filter { it is NetworkAvailable }
        .bindToView(this)
        .subscribe {
          videoView.playVideo()
        }
    }
  }

  /**
   * Only VAST sessions end here; non-VAST sessions end in onVisibleDuration.
   */
  override fun onDetachedFromWindow() {
    if (hasVast) {
      verificationSession?.finishSession()
    }
    super.onDetachedFromWindow()
  }

  @SuppressLint("DrawAllocation")
  override fun onMeasure(
    widthMeasureSpec: Int,
    heightMeasureSpec: Int
  ) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    // Looks only at the first creative's linear media files.
    val bestVideo =
      VastUtils.selectWidestMp4(feedItem?.VAST?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles)
    var useSmallerText = (false)
    // Setup runs only when the size differs from the last measured size, which always holds on the
    // first pass since nothing is measured yet.
    if (width != measuredWidth || height != measuredHeight) {
      vertical = isVerticalVideo(bestVideo, width, height)
      videoUrl = resolveVideoUrl(bestVideo)
      // VAST ads crop vertical videos to fit; plain promoted videos crop landscape ones.
      videoView.setCropToFit(if (hasVast) vertical else !vertical)
      if (vertical) {
        videoView.setForeground(
          ContextCompat.getDrawable(
            context,
            R.color.vertical_video_foreground
          )
        )
      }
      videoUrl?.let { url ->
        videoView.setVideoUrl(url)
      } ?: run {
        CrashReporter.reportException(IllegalStateException("Promoted video null while showing"))
        showFallbackImage()
      }
      setupClickListeners()
      applyVastColors()
    }
    measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
    measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

    var remainingHeight = height - vastFooterLayout.measuredHeight
    if (hasVast) {
      // VAST ads keep the label, showing the item title, only with ample room. With height 1000,
      // footer 200 and label 50, (800-50)*1.6 = 1200 > 1000, so the label stays; with a 400
      // footer, 880 fails and the label is hidden. Nothing here shows it again later.
      if ((remainingHeight - promotedLabel.measuredHeight) * 1.6 > height && feedItem?.title != null) {
        promotedLabel.text = feedItem?.title
      } else {
        promotedLabel.visibility = View.GONE
      }
    }

    if (promotedLabel.visibility != View.GONE) {
      remainingHeight -= promotedLabel.measuredHeight
    }

    // Default frame width is 80% of the height left after the footer and label.
    var videoFrameWidth = (remainingHeight * .8).toInt()
    val videoFrameHeight: Int

    if (vertical) {
      // A vertical video fills the whole view.
      videoFrameWidth = width
      videoFrameHeight = height
    } else {
      if (blend) {
        // Blend mode fills the full width and the remaining height.
        videoFrameHeight = remainingHeight
        videoFrameWidth = width
      } else if (hasVast == false) {
        // When the view is wider than 80% of the remaining height, the smaller text sizes are used
        // and the frame stays square at that width.
        useSmallerText = width > videoFrameWidth
        // For example, width 720 with 1000 remaining gives 800; 720 is not wider, so the frame is
        // 720x720 with normal text. Width 1080 gives an 800x800 frame with small text.
        if (!useSmallerText) {
          videoFrameWidth = width
        }
        videoFrameHeight = videoFrameWidth
      } else { // Keep the video frame the size of the video
        // The frame height follows the media's aspect ratio: 1280x720 media at width 1080 gives
        // 607, capped at remainingHeight. Without media the ratio is 1, so the frame is square.
        val videoHeight = (width / (bestVideo?.let {
          bestVideo.width.toFloat() / bestVideo.height
        } ?: 1.0f)).toInt()
        videoFrameHeight = Math.min(videoHeight, remainingHeight)
        videoFrameWidth = width
      }
    }
    measureTextViews(useSmallerText, widthMeasureSpec, remainingHeight)
    val widthSpec =
      MeasureSpec.makeMeasureSpec(videoFrameWidth, MeasureSpec.EXACTLY)
    val heightSpec: Int
    // When the text, frame and label don't fit, the text is remeasured small and the frame takes
    // what is left after the text.
    if (vertical || height > videoText.measuredHeight + videoFrameHeight + promotedLabel.measuredHeight) {
      heightSpec = MeasureSpec.makeMeasureSpec(videoFrameHeight, MeasureSpec.EXACTLY)
    } else { // Check that everything will fit
      // attempt to reduce text and button size
      measureTextViews(true, widthMeasureSpec, remainingHeight)
      heightSpec = MeasureSpec.makeMeasureSpec(
        remainingHeight - videoText.measuredHeight,
        MeasureSpec.EXACTLY
      )
    }
    measureChildView(videoFrame, widthSpec, heightSpec)
    setMeasuredDimension(width, height)
  }

  /**
   * Positions each child by its measured size and the mode, so onMeasure must already have run.
   */
  public override fun onLayout( // layout order: promoted, video, text and button
    changed: Boolean,
    l: Int,
    t: Int,
    r: Int,
    b: Int
  ) {
    val width = r - l
    val paddingLeft = paddingLeft
    val contentRight = width - paddingRight
    val height = b - t

    if (hasVast) {
      // A vertical VAST video fills from the top, with the footer pinned above the bottom padding.
      if (vertical) {
        val footerTop =
          height - paddingBottom
        BaseLayoutView.layoutBottom(
          vastFooterLayout, footerTop, paddingLeft, contentRight,
          Gravity.CENTER_VERTICAL
        )
        BaseLayoutView.layoutTop(videoFrame, 0, 0, width, Gravity.CENTER)
      } else if (blend) {
        // In blend mode, padding is applied, and the label, frame and footer are stacked and
        // centered vertically as one block.
        val blendPaddingHorizontal = resources.getDimensionPixelSize(R.dimen.blend_video_padding_horizontal)
        val blendPaddingVertical = resources.getDimensionPixelSize(R.dimen.blend_video_padding_vertical)
        setPadding(blendPaddingHorizontal, blendPaddingVertical, blendPaddingHorizontal, blendPaddingVertical)
        vastFooterLayout.setPadding(0, blendPaddingHorizontal, 0, 0)
        val totalHeight =
          videoFrame.measuredHeight + vastFooterLayout.measuredHeight +
              if (promotedLabel.visibility != View.GONE) promotedLabel.measuredHeight else 0
        val top = (height - totalHeight) / 2
        var bottom = top + BaseLayoutView.layoutTop(
          promotedLabel, top, 0,
          width,
          Gravity.CENTER_VERTICAL
        )
        bottom += BaseLayoutView.layoutTop(
          videoFrame, bottom, 0, width,
          Gravity.CENTER
        )
        BaseLayoutView.layoutTop(vastFooterLayout, bottom, 0, width, Gravity.CENTER)
      } else {
        // Centers the video and footer as one block, then raises the footer by the gap between the
        // measured and scaled video heights. For example, measured 600 and scaled 400 give
        // scaleTop 100, so the footer starts at top + 500.
        val top = (height - (videoView.getMeasuredHeight()
            + vastFooterLayout.getMeasuredHeight())) / 2
        BaseLayoutView.layoutTop(
          videoFrame, top, 0, width,
          Gravity.CENTER
        )
        val scaleTop = (videoView.getMeasuredHeight() - videoView.scaledHeight) / 2
        val bottom = top + videoView.getMeasuredHeight() - scaleTop
        BaseLayoutView.layoutTop(vastFooterLayout, bottom, 0, width, Gravity.CENTER)
      }
    } else {
      // Non-VAST: the label sits at the top; vertical videos get the text above a bottom offset,
      // and others get the text below the label and frame.
      BaseLayoutView.layoutTop(promotedLabel, 0, paddingLeft, contentRight, 0)
      if (vertical) {
        BaseLayoutView.layoutBottom(
          videoText, height - resources.getDimensionPixelSize(R.dimen.vertical_video_text_bottom_offset),
          paddingLeft, contentRight, Gravity.CENTER_VERTICAL
        )
        BaseLayoutView.layoutTop(videoFrame, 0, 0, width, Gravity.CENTER)
      } else {
        val top: Int = BaseLayoutView.heightOf(promotedLabel) + BaseLayoutView.heightOf(videoFrame)
        BaseLayoutView.layoutTop(videoText, top, paddingLeft, contentRight, Gravity.CENTER_VERTICAL)
        BaseLayoutView.layoutTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
      }
    }
  }

  /**
   * Once buffering reaches 100 percent, the verification session is told the video has loaded.
   */
  private val bufferingListener =
    MediaPlayer.OnBufferingUpdateListener { _, percent ->
      if (percent >= 100) { //finished loading, tell omid
        verificationSession?.sendLoaded(true)
      }
    }

  /**
   * Open only between onVisibleStarted and the following onVisibleDuration.
   */
  private var adSubscription: Disposable? = null
}
