/*
 * Shows a player control overlay for a video playlist: play, fullscreen and previous/next buttons,
 * plus an auto-next panel that counts down and starts the next video once playback has reached its
 * end. Each show() rebuilds the button state and the panel from the MediaPlayerController. hide()
 * cancels any running countdown. The skipAutoNext flag is shared by the countdown, the cancel
 * button, hide() and every manual start, and it decides whether a later show() may start a new
 * countdown. mediaPlayerController is lateinit, so it must be assigned before the view is shown or
 * any button is clicked.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.core.R
import app.events.AdSubscriber
import app.util.StringFormatter
import app.util.setTextAndVisibility
import com.google.android.exoplayer2.ui.PlayerControlView
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingAccessor
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import android.text.format.DateUtils
import flipboard.util.ImageManager
import flipboard.util.bindToView
import flipboard.util.findActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    private val playButton: ImageView by bindView(R.id.tv_player_play)
    private val fullscreenButton: ImageView by bindView(R.id.tv_player_fullscreen)
    private val nextButton: ImageView by bindView(R.id.tv_player_next)
    private val previousButton: ImageView by bindView(R.id.tv_player_previous)
    private val manualNextGroup: View by bindView(R.id.tv_player_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.tv_player_auto_next_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.tv_player_auto_next_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.tv_player_auto_next_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.tv_player_auto_next_image)
    private val autoNextCountDownView: TextView by bindView(R.id.tv_player_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.tv_player_auto_next_cancel)
    private val autoNextGroup: View by bindView(R.id.tv_player_auto_next_group)
    private val autoNextButton: View by bindView(R.id.tv_player_auto_next_button)
    /**
     * Non-null only while a countdown runs. hide() uses that to tell a cancelled countdown from no
     * countdown at all.
     */
    internal var autoNextSubscription: Disposable? = null
    /**
     * Set when the user cancels the countdown or the controls hide during one. Cleared by every
     * manual or automatic start of another video.
     */
    internal var skipAutoNext: Boolean = false
    /**
     * Compared in onConfigurationChanged so the fullscreen icon refreshes only when the
     * orientation actually changes.
     */
    private var lastOrientation = 0

    /**
     * Invoked with true at the end of show() and with false at the end of hide().
     */
    var showHideCallback: ((visible: Boolean) -> Unit)? = null

    lateinit var mediaPlayerController: MediaPlayerController

    private fun updateAutoNextPanel() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            mediaPlayerController.currentContent?.let {
                autoNextVideoTitleView.setTextAndVisibility(it.strippedTitle)
                autoNextVideoPublisher.setTextAndVisibility(it.getAuthorSectionLink()?.title)
                autoNextVideoDuration.setTextAndVisibility(DateUtils.formatElapsedTime(it.duration).toString())
                ImageManager.createBuilder(context)
                        .load(it.availableImage)
                        .into(autoNextVideoImageView)
            }
        }
        // A countdown starts only when a next item exists, the user has not cancelled one, and the
        // position equals the duration, meaning playback has ended.
        if (!skipAutoNext && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val totalSeconds = ConfigSettingAccessor.getConfigSetting().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(findActivity().getString(R.string.tv_player_auto_next_countdown), totalSeconds)
            // Disposes any earlier countdown so that two timers never start the next video twice.
            autoNextSubscription?.dispose()
            // Emits 0 through totalSeconds, one value per second, starting at once. For example,
            // with totalSeconds = 5 it shows 5, 4, 3, 2, 1 and 0, and then completes.
            autoNextSubscription = Observable.intervalRange(0, totalSeconds + 1L, 0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this).doOnNext { elapsedSeconds ->
                autoNextCountDownView.text = StringFormatter.format(findActivity().getString(R.string.tv_player_auto_next_countdown), totalSeconds - elapsedSeconds)
            }.doOnComplete {
                // Completion clears the subscription before hiding, so hide() does not treat the
                // finished countdown as a cancelled one and set skipAutoNext.
                skipAutoNext = false
                mediaPlayerController.startNext(PlaybackStartMethodData.auto_next_countdown)
                autoNextSubscription = null
                hide()
            }.subscribeWith(AdSubscriber())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * The auto-next and manual-next groups are mutually exclusive. The delayed transition animates
     * the swap.
     */
    internal fun setAutoNextVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    internal fun updateFullscreenButton() {
        val resId = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_fullscreen_exit
        } else {
            R.drawable.ic_fullscreen_enter
        }
        fullscreenButton.setImageResource(resId)
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayButton() {
        // When playback sits at the end, the button turns into a replay icon.
        if (mediaPlayerController.duration == mediaPlayerController.currentPosition) {
            playButton.setImageResource(R.drawable.ic_player_replay)
        } else {
            playButton.setImageResource(R.drawable.ic_player_play_pause)
        }
    }

    /**
     * Listeners are reassigned on every show() because availability can change between videos. An
     * alpha of 0.4 marks a button as disabled, and an alpha of 0 hides it while it still keeps its
     * layout space.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {
                    skipAutoNext = false
                    mediaPlayerController.startPrevious(PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    skipAutoNext = false
                    mediaPlayerController.startNext(PlaybackStartMethodData.manual_next)
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false

            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    // Hides the controls and cancels a running auto-next countdown.
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // A countdown still running when the controls hide counts as a cancel: skipAutoNext stops
        // show() from restarting it on the next show.
        autoNextSubscription?.let {
            it.dispose()
            skipAutoNext = true
            autoNextSubscription = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    // Refreshes all buttons and the auto-next panel, then shows the controls.
    override fun show() {
        // Every button and the timeout are refreshed before super.show() shows the controls, so they
        // never appear with stale state.
        TransitionManager.beginDelayedTransition(this)
        updatePlayButton()
        updateFullscreenButton()
        updateNavigationButtons()
        updateAutoNextPanel()
        updateShowTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    fun updateShowTimeout() {
        // With more than 3000 ms left, the controls auto-hide after 3000 ms. Otherwise the timeout
        // of -1 keeps them on screen, so the auto-next panel stays visible near the end. For
        // example, duration 60000 and position 58000 leave 2000 ms, which gives -1.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000) {
            showTimeoutMs = 3000
        } else {
            showTimeoutMs = -1
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * Supplies playback state and navigation for the view. The view calls it on every show() and
     * on button clicks.
     */
    interface MediaPlayerController {
        fun isFullscreen(): Boolean
        fun onClickFullscreenButton()
        fun stop()
        fun hasPlaylist(): Boolean
        fun hasPrevious(): Boolean
        fun hasNext(): Boolean
        fun startPrevious(methodData: PlaybackStartMethodData)
        fun startNext(methodData: PlaybackStartMethodData)
        val currentPosition: Long
        val duration: Long
        val currentContent: FeedItem?
    }

    init {
        // The icon is refreshed right after the toggle so that it reflects the new fullscreen
        // state.
        fullscreenButton.setOnClickListener {
            mediaPlayerController.onClickFullscreenButton()
            updateFullscreenButton()
        }
        // Cancelling sets skipAutoNext, so show() does not restart the countdown while playback
        // stays at the end.
        autoNextCancelButton.setOnClickListener {
            autoNextSubscription?.dispose()
            autoNextSubscription = null
            skipAutoNext = true
            setAutoNextVisible(false)
        }
        // Starts the next video at once without waiting for the countdown. hide() then disposes
        // the running countdown.
        autoNextButton.setOnClickListener {
            skipAutoNext = false
            mediaPlayerController.startNext(PlaybackStartMethodData.manual_next)
            hide()
        }
    }
}
