/*
 * Shows an overlay of video controls that drive a PlaybackController: play/pause, seeking,
 * fullscreen, previous/next and an "up next" card with an auto-play countdown. setupListeners()
 * must be called once after construction; until then the buttons and seek bar do nothing. show()
 * refreshes labels and buttons, starts a 100 ms ticker that copies position and buffer into the
 * seek bar, fades in, and posts hide() for 3 seconds later. hide() cancels any running countdown,
 * which suppresses auto-next, then stops the ticker and fades out. The seek bar uses a 0..1000
 * scale that is mapped to milliseconds in both directions.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.events.AdSubscriber
import app.util.StringFormatter
import app.util.setTextAndVisibility
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingAccessor
import android.text.format.DateUtils
import flipboard.util.ImageManager
import flipboard.util.bindToView
import flipboard.util.findActivity
import app.AppResources.ColorRes
import app.AppResources.DrawableResIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * VideoControlsView is a video player controller view.
 * It lets user seek video, play/pause, next/prev video, toggle fullscreen.
 */
internal class VideoControlsView(context: Context, private val mediaController: PlaybackController) : ConstraintLayout(context) {
    private val playTimeView: TextView by bindView(IdRes.videoControlsPlayTime)
    private val seekBarView: SeekBar by bindView(IdRes.videoControlsSeekBar)
    private val playButtonView: ImageView by bindView(IdRes.videoControlsPlayButton)
    private val durationView: TextView by bindView(IdRes.videoControlsDuration)
    private val fullscreenButtonView: ImageView by bindView(IdRes.videoControlsFullscreenButton)
    private val autoNextButtonView: View by bindView(IdRes.videoControlsAutoNextButton)
    private val nextButtonView: ImageView by bindView(IdRes.videoControlsNextButton)
    private val previousButtonView: ImageView by bindView(IdRes.videoControlsPreviousButton)
    /**
     * Shown or hidden opposite to autoNextGroupView by setAutoNextVisible, so only one of the two
     * groups is visible at a time.
     */
    private val manualNextGroupView: View by bindView(IdRes.videoControlsManualNextGroup)
    private val autoNextVideoTitleView: TextView by bindView(IdRes.videoControlsAutoNextTitle)
    private val autoNextVideoPublisherView: TextView by bindView(IdRes.videoControlsAutoNextPublisher)
    private val autoNextVideoDurationView: TextView by bindView(IdRes.videoControlsAutoNextDuration)
    private val autoNextVideoImageView: FLMediaView by bindView(IdRes.videoControlsAutoNextImage)
    private val autoNextCountDownView: TextView by bindView(IdRes.videoControlsAutoNextCountDown)
    private val autoNextCancelButtonView: View by bindView(IdRes.videoControlsAutoNextCancelButton)
    private val autoNextGroupView: View by bindView(IdRes.videoControlsAutoNextGroup)

    private val seekBarListener: SeekListener
    /**
     * A single instance is kept so that removeCallbacks in show() can cancel a hide posted by an
     * earlier show().
     */
    private val hideControlsRunnable: Runnable
    /**
     * Non-null while the 100 ms ticker runs. startProgressTimer disposes the old ticker first, so
     * at most one runs at a time.
     */
    private var progressTimer: Disposable? = null
    /**
     * Non-null only while an auto-next countdown is pending. The completion handler clears it
     * before calling hide(), so hide() does not treat a finished countdown as a cancelled one.
     */
    private var autoNextTimer: Disposable? = null
    /**
     * When true, bindAutoNext never starts a countdown, even at the end of a video. The cancel
     * button and hide() during a countdown set it; manual next/previous and countdown completion
     * clear it.
     */
    private var autoNextSuppressed: Boolean = false
    /**
     * Last orientation seen by onConfigurationChanged. It starts at 0, which is
     * Configuration.ORIENTATION_UNDEFINED, so the first real orientation always counts as a
     * change.
     */
    private var orientation: Int = 0

    val mediaPlayerController: PlaybackController
        get() = mediaController

    /**
     * The view starts GONE and show() sets VISIBLE only when its fade-in ends. Until then
     * isVisibleNow() is false.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.videoControls, this)
        setBackgroundResource(ColorRes.black_40)
        visibility = View.GONE

        hideControlsRunnable = Runnable { hide() }
        seekBarListener = SeekListener()
    }

    /**
     * Times are in milliseconds, and bufferPercentage is read as 0..100 by updateSeekBar.
     */
    interface PlaybackController {
        val isPlaying: Boolean
        val duration: Int
        val currentPosition: Int
        val bufferPercentage: Int
        val nextItem: FeedItem?

        fun start()
        fun pause()
        fun seekTo(position: Int)
        fun seekBackward()
        /**
         * hasNavigation decides whether the previous/next buttons appear at all. hasPrevious and
         * hasNext decide whether each one is enabled.
         */
        fun hasNavigation(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun next()
        fun previous()
        fun enterFullscreen()
        fun exitFullscreen()
        fun isFullscreen(): Boolean

        /** The user worked a control of an ad video (it is tracked). */
        fun onAdControlEvent()

        /** Whether the screen shows the video in the orientation it was opened in. */
        fun isInOriginalOrientation(): Boolean

        fun isPremiumVideo(): Boolean

        /** Turns the screen to the orientation the video was not opened in. */
        fun toggleOrientation()

        fun lockPortrait()
    }

    /**
     * Sets up listeners for button clicks and seekbar change.
     */
    fun setupListeners() {
        // Calling show() after toggling refreshes the icon and restarts the 3-second auto-hide.
        playButtonView.setOnClickListener {
            togglePlayback()
            show()
        }
        seekBarView.setOnSeekBarChangeListener(seekBarListener)
        // With max 1000, one step is 0.1% of the duration. Both updateSeekBar and SeekListener
        // scale by this max.
        seekBarView.max = 1000
        fullscreenButtonView.setOnClickListener { v ->
            if (mediaController.isFullscreen()) {
                mediaController.exitFullscreen()
            } else {
                mediaController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        // Suppression stays on after cancelling, so a later show() at the end of the video does
        // not restart the countdown. The manual buttons come back in place of the card.
        autoNextCancelButtonView.setOnClickListener {
            autoNextSuppressed = true
            autoNextTimer?.dispose()
            autoNextTimer = null
            setAutoNextVisible(false)
        }
        // Skips the countdown and advances at once. Suppression is cleared so the next video's end
        // can count down again. With no next item, it only hides.
        autoNextButtonView.setOnClickListener {
            autoNextTimer?.dispose()
            autoNextTimer = null
            if (mediaController.hasNext()) {
                mediaController.next()
                setAutoNextSuppressed(false)
            }
            hide()
        }
    }

    /**
     * Updates UI and timers to show the controls view.
     */
    fun show() {
        durationView.text = formatTime(mediaController.duration)
        updatePlayButton()
        updateNavigationButtons()
        bindAutoNext()

        startProgressTimer()
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.VISIBLE
                }
            })
        removeCallbacks(hideControlsRunnable)
        // Auto-hide is armed only when more than 3000 ms remain. With duration 60000 and position
        // 58000, 2000 remain, so the controls stay up through the end and the up-next card.
        if (mediaController.duration - mediaController.currentPosition > 3000) {
            postDelayed(hideControlsRunnable, 3000)
        }
    }

    /**
     * Updates UI and timers to hide the controls view.
     */
    fun hide() {
        // A countdown cancelled here keeps auto-next off until it is re-enabled
        autoNextTimer?.let {
            it.dispose()
            setAutoNextSuppressed(true)
            autoNextTimer = null
        }
        // The countdown is still cancelled above even when the controls are already hidden or
        // still fading in.
        if (!isVisibleNow()) {
            return
        }
        try {
            stopProgressTimer()
            animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // INVISIBLE rather than GONE, so the view keeps its layout space.
                        // isVisibleNow() becomes false.
                        visibility = View.INVISIBLE
                    }
                })
        } catch (ex: IllegalArgumentException) {
            Log.w("video", "already removed")
        }
    }

    /**
     * Returns true if controls are visible.
     */
    fun isVisibleNow(): Boolean {
        // Only VISIBLE counts. During the fade-in the view is not yet VISIBLE, so this returns
        // false.
        return visibility == View.VISIBLE
    }

    /**
     * Toggle playback between play and pause based on current play state.
     */
    private fun togglePlayback() {
        if (mediaController.isPlaying) {
            // The ticker stops while paused and restarts before playback resumes.
            stopProgressTimer()
            mediaController.pause()
        } else {
            startProgressTimer()
            mediaController.start()
        }
        updatePlayButton()
    }

    /**
     * Updates play button drawable based on current play state and current play position.
     */
    fun updatePlayButton() {
        playButtonView.setImageResource(when {
            mediaController.isPlaying -> DrawableResIds.videoPause
            // The replay icon shows only when position exactly equals duration and nothing is
            // playing.
            mediaController.currentPosition == mediaController.duration -> DrawableResIds.videoReplay
            else -> DrawableResIds.videoPlay
        })
    }

    /**
     * Updates current play position on the seek bar.
     */
    private fun updateSeekBar() {
        if (mediaController.isPlaying) {
            val position = mediaController.currentPosition
            val duration = mediaController.duration
            // The bar moves only once the buffer covers the played share. With duration 200000,
            // position 50000 (25%) and buffer 20, nothing changes. With buffer 30, progress
            // becomes 1000*50000/200000 = 250 and secondary progress 300. A duration of 0 or less
            // skips the division but still sets buffer and time.
            if (duration <= 0 || mediaController.bufferPercentage >= position * 100 / duration) {
                if (duration > 0) {
                    // The product is computed in Long, so 1000 × position cannot overflow Int.
                    seekBarView.progress = (seekBarView.max.toLong() * position / duration).toInt()
                }
                seekBarView.secondaryProgress = mediaController.bufferPercentage * seekBarView.max / 100
                playTimeView.text = formatTime(position)
            }
        }
    }

    private fun startProgressTimer() {
        stopProgressTimer()
        // Flowable.interval ticks on RxJava's computation scheduler. Ticks the main thread cannot
        // keep up with are dropped rather than queued, and updateSeekBar runs on the main thread.
        progressTimer = Flowable.interval(100L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateSeekBar() }
    }

    private fun stopProgressTimer() {
        progressTimer?.let {
            it.dispose()
            progressTimer = null
        }
    }

    /**
     * Returns formatted string from given ms.
     */
    private fun formatTime(timeMs: Int): String {
        // Example: 3725000 ms is 3725 s, giving "1:02:05". 65000 ms gives "01:05". Minutes are
        // taken mod 60 only when hours are shown separately.
        val totalSeconds = timeMs.toLong() / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Updates next and previous icons based on current position in playlist.
     */
    private fun updateNavigationButtons() {
        // Listeners are rebuilt on each show(), so they follow the playlist's current position.
        if (mediaController.hasNavigation()) {
            previousButtonView.visibility = View.VISIBLE
            nextButtonView.visibility = View.VISIBLE
            if (mediaController.hasPrevious()) {
                previousButtonView.alpha = 1.0f
                previousButtonView.setOnClickListener {
                    setAutoNextSuppressed(false)
                    mediaController.previous()
                    hide()
                }
            } else {
                previousButtonView.alpha = 0.4f
                // setOnClickListener makes a View clickable even when it is given null, so
                // clickability is cleared explicitly after it.
                previousButtonView.setOnClickListener(null)
                previousButtonView.isClickable = false
            }
            if (mediaController.hasNext()) {
                nextButtonView.alpha = 1.0f
                nextButtonView.setOnClickListener {
                    setAutoNextSuppressed(false)
                    mediaController.next()
                    hide()
                }
            } else {
                nextButtonView.alpha = 0.4f
                nextButtonView.setOnClickListener(null)
                nextButtonView.isClickable = false
            }
        } else {
            // Without navigation, both buttons are made fully transparent and inert, but their
            // visibility is not changed.
            previousButtonView.alpha = 0f
            previousButtonView.setOnClickListener(null)
            previousButtonView.isClickable = false
            nextButtonView.alpha = 0f
            nextButtonView.setOnClickListener(null)
            nextButtonView.isClickable = false
        }
    }

    /**
     * Show/hide "up next" view based on current position in playlist.
     */
    private fun bindAutoNext() {
        // The card is filled whenever a next item exists. The countdown starts only at the exact
        // end of the video and only when not suppressed.
        val hasNext = mediaController.hasNext()
        if (hasNext) {
            mediaController.nextItem?.let {
                autoNextVideoTitleView.setTextAndVisibility(it.strippedTitle)
                autoNextVideoPublisherView.setTextAndVisibility(it.getAuthorSectionLink()?.title)
                // it.duration is passed to formatElapsedTime, which takes seconds.
                autoNextVideoDurationView.setTextAndVisibility(DateUtils.formatElapsedTime(it.duration).toString())
                ImageManager.createBuilder(context)
                        .load(it.availableImage)
                        .into(autoNextVideoImageView)
            }
        }
        if (!autoNextSuppressed && hasNext && mediaController.currentPosition == mediaController.duration) {
            val countdownSeconds = ConfigSettingAccessor.getConfigSetting().getPlayerAutoPlayCountDownSeconds()

            autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringRes.video_controls_view_up_next_auto_play_count_down), countdownSeconds)
            // The range emits values 0..countdownSeconds, countdownSeconds+1 ticks one second apart starting immediately. So the
            // label shows countdownSeconds down to 0, and completion advances to the next item.
            autoNextTimer?.dispose()
            autoNextTimer = Observable.intervalRange(0L, countdownSeconds + 1L, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindToView(this)
                .doOnNext { autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringRes.video_controls_view_up_next_auto_play_count_down), countdownSeconds - it) }
                .doOnComplete {
                    // Runs when the countdown reaches 0. Clearing autoNextTimer before hide()
                    // keeps hide() from setting suppression.
                    setAutoNextSuppressed(false)
                    mediaController.next()
                    autoNextTimer = null
                    hide()
                }.subscribeWith(AdSubscriber<Long>());
            setAutoNextVisible(true);
        } else {
            setAutoNextVisible(false);
        }
    }

    private fun setAutoNextVisible(show: Boolean) {
        // The auto-next card and the manual next/previous group replace each other.
        autoNextGroupView.visibility = if (show) View.VISIBLE else View.GONE
        manualNextGroupView.visibility = if (show) View.GONE else View.VISIBLE
    }


    private fun setAutoNextSuppressed(autoNextSuppressed: Boolean) {
        this.autoNextSuppressed = autoNextSuppressed
    }

        /**
     * Changes icon to either exit or enter full screen based on current full screen state.
     */
    private fun updateFullscreenIcon() {
        fullscreenButtonView.setImageResource(if (mediaController.isFullscreen()) DrawableResIds.videoExitFullscreen else DrawableResIds.videoEnterFullscreen)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The fullscreen state is re-read only when the orientation actually changes.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the ticker so it does not keep updating a detached view.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }


    /**
     * SeekListener listens to current video's seek bar and updates current play time.
     */
    private inner class SeekListener : SeekBar.OnSeekBarChangeListener {
        /**
         * Progress when the drag started, compared with the progress when the drag ends.
         */
        private var lastProgress: Int = 0

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Skips the programmatic updates from updateSeekBar; otherwise every tick would issue
            // a seek.
            if (!fromUser) {
                return
            }
            val duration = mediaPlayerController.duration
            // Example: duration 200000 and progress 250 give 200000*250/1000 = 50000 ms. Long math
            // avoids overflow.
            mediaPlayerController.seekTo((duration.toLong() * progress / seekBarView.max).toInt())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            lastProgress = seekBarView.progress
            // The ticker is paused during a drag so it does not move the thumb under the finger.
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBarView.progress < lastProgress) {
                // A drag that ends behind its start also calls seekBackward, after the seekTo
                // calls made during the drag.
                mediaPlayerController.seekBackward()
            }
            lastProgress = seekBarView.progress
            // Refreshes the bar and icon at once instead of waiting for the next 100 ms tick.
            updateSeekBar()
            updatePlayButton()
            startProgressTimer()
        }
    }
}
