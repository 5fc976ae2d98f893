/*
 * Wraps an ExoPlayer bound to a PlayerView, with an optional poster, loading indicator and control
 * view, and plays one bound video URL, optionally behind an IMA pre-roll ad source. Callers bind a
 * URL and callbacks, then call play to build, prepare and start the player, pause to keep the
 * position, and stop to end the session and release the player; clear unbinds everything. A
 * session flag keeps the player built across pause and resume, and a playback flag keeps start and
 * pause from running twice. Player and ad listeners update shared state (loading visibility, video
 * size, play time, ad pauses), which a 400 ms progress timer reads to report percent played.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Pair
import android.view.View
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import flipboard.app.R
import flipboard.util.FlipLog
import flipboard.util.FtvVideoHelper
import flipboard.util.PrerollAdHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Helper class that wraps an ExoPlayer2 view and it's UI components.
 */
class VideoPlayer(
        private val playerView: PlayerView,
        private val loadingView: View,
        private val posterView: View? = null,
        private val muted: Boolean = true,
        private val controlView: PlayerControlView? = null
) {
    /**
     * Receives this player's events; onAdEvent has a default body so implementers may leave it
     * out, and every report is skipped while callbacks is null after clear.
     */
    interface VideoPlayerCallbacks {
        fun onProgress(progressPercent: Float, durationMs: Long)
        fun onSessionEnd(totalPlayTimeMs: Long, totalRebufferCount: Int)
        fun onAdEvent(event: AdEvent, contentPaused: Boolean) {
            // No-op.
        }
        fun onPlayingChanged(isPlaying: Boolean)
        fun onBufferingComplete()
    }

    private val log: FlipLog = FlipLog.getLogger("video")

    /**
     * Non-null from initializePlayer until releasePlayer; getCurrentPosition and getDuration
     * return C.TIME_UNSET while it is null.
     */
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var callbacks: VideoPlayerCallbacks? = null

    /**
     * sessionActive means a player was built for this binding and is cleared by stop;
     * playbackActive means startPlayback ran with no later pause, so each of the two runs once per
     * cycle.
     */
    private var sessionActive = false
    private var playbackActive = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressSubscription: Disposable? = null
    /**
     * Becomes true on an ad STARTED event and stays true until clear or setAdPlaying(false).
     */
    private var adPlaying = false
    /**
     * True between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED; progress reports and
     * start counting are suspended meanwhile.
     */
    private var contentPaused = false
    private var adTagUri: Uri? = null
    private var adsLoader: ImaAdsLoader? = null

    // Video quality metrics
    private var resumeTimeMs: Long = 0
    /**
     * Sums elapsed-realtime intervals from each resume to the next stop of playing; a resumeTimeMs
     * of 0 means no interval is open.
     */
    private var accumulatedPlayTimeMs = 0L
    private var rebufferCount = 0

    // C.TIME_UNSET marks an unknown time
    private var startPositionMs = C.TIME_UNSET

    init {
        posterView?.visibility = View.GONE
        loadingView.visibility = View.GONE
        // A poster tap starts playback with a fade instead of an instant hide.
        posterView?.setOnClickListener { requestStartPlayback(true) }
    }

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    fun setAdTagUri(adTag: Uri?) {
        adTagUri = adTag
    }

    /**
     * Sets the playback start position. Falls back to 0 when the duration is unknown
     * or the position is close to the end of the video.
     */
    fun setStartPosition(startPosition: Long) {
        val duration = player?.duration ?: C.TIME_UNSET
        // Worked cases: duration 10000 and position 9800 leave 200 ms, under 500, so 0; position
        // 3000 is kept. Passing C.TIME_UNSET also gives 0, either because the duration is unknown
        // or because the subtraction wraps to a negative value.
        startPositionMs = if (duration == C.TIME_UNSET || duration - startPosition < 500) {
            0
        } else {
            startPosition
        }
    }

    fun setAdPlaying(adPlaying: Boolean) {
        this.adPlaying = adPlaying
    }

    /**
     * The player is built only on the first call of a session; later calls just resume from
     * startPositionMs.
     */
    fun play() {
        if (!sessionActive) {
            initializePlayer()
        }
        startPlayback()
        sessionActive = true
    }

    /**
     * Pauses first so the position is saved and audio focus released, then reports the session
     * totals once and resets them before releasing the player.
     */
    fun stop() {
        pause()
        if (sessionActive) {
            if (log.isEnabled) {
                log.d("[${hashCode()}] session end, total play time: $accumulatedPlayTimeMs ms")
            }
            callbacks?.onSessionEnd(accumulatedPlayTimeMs, rebufferCount)
            accumulatedPlayTimeMs = 0
            rebufferCount = 0
            releasePlayer()
        }
        sessionActive = false
    }

    /**
     * Only stores the URI and shows the views; nothing is loaded until play builds the player, so
     * bind must come before play.
     */
    fun bind(videoUrl: String, callbacks: VideoPlayerCallbacks) {
        if (log.isEnabled) {
            log.d("[${hashCode()}] bind: $videoUrl")
        }

        playerView.visibility = View.VISIBLE
        posterView?.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    fun clear() {
        if (log.isEnabled) {
            log.d("[${hashCode()}] clear")
        }

        playerView.visibility = View.GONE
        posterView?.visibility = View.GONE
        loadingView.visibility = View.GONE
        // With no URI, prepareMediaSource returns early, so a later play builds a player without
        // media until bind is called again.
        videoUri = null
        adTagUri = null
        callbacks = null
        resumeTimeMs = 0
        accumulatedPlayTimeMs = 0L
        rebufferCount = 0

        // Make sure video starts at the beginning.
        setStartPosition(C.TIME_UNSET)
        adPlaying = false
    }

    fun getStartPosition(): Long {
        return startPositionMs
    }

    fun isAdPlaying() = adPlaying

    /**
     * Moves playback to [positionMs], e.g. where a fullscreen player left off. The position is
     * kept as the start position, so a player that is not running starts there on its next play.
     */
    fun seekTo(positionMs: Int) {
        setStartPosition(positionMs.toLong())
        // setStartPosition returns 0 when the duration is unknown, so the requested position is
        // restored here; e.g. seekTo(3000) before loading keeps 3000.
        if (getDuration() == C.TIME_UNSET) startPositionMs = positionMs.toLong()
        player?.seekTo(startPositionMs)
    }

    fun getVideoAspectRatio(): Float {
        if (videoWidth > 0 && videoHeight > 0) {
            // Stays 0 until the size listener has reported; e.g. 1920 by 1080 gives about 1.78.
            return videoWidth * 1.0f / videoHeight
        }
        return 0f
    }

    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: C.TIME_UNSET
    }

    fun getDuration(): Long {
        return player?.duration ?: C.TIME_UNSET
    }

    /**
     * pausePlayer false updates this wrapper's state and timers but leaves the ExoPlayer itself
     * running or stopped as it is.
     */
    fun pause(pausePlayer: Boolean = true) {
        if (!playbackActive) return
        playbackActive = false
        posterView?.visibility = View.VISIBLE
        // Saving the position lets the next startPlayback resume here; within 500 ms of the end it
        // becomes 0 and the video restarts.
        setStartPosition(getCurrentPosition())
        if (log.isEnabled) {
            log.d("[${hashCode()}] pause video, current playback position: $startPositionMs")
        }
        if (pausePlayer) {
            player?.pause()
        }
        progressSubscription?.dispose()
        progressSubscription = null
        if (!muted) {
            // Audio focus is abandoned with the same listener instance that startPlayback
            // registered.
            val audioManager = playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null && audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener)
            }
        }
    }

    private fun initializePlayer() {
        if (log.isEnabled) {
            log.d("[${hashCode()}] initialize player")
        }
        // A second call while a player exists does nothing, so media is prepared once per player.
        if (player == null) {
            player = SimpleExoPlayer.Builder(playerView.context).build().also {
                it.addVideoListener(videoSizeListener)
                it.addListener(playerEventListener)
                playerView.player = it
                controlView?.setPlayer(it)
                if (muted)
                    it.volume = 0f
            }

            prepareMediaSource()
        }
    }

    private fun prepareMediaSource() {
        // Both the player and a bound URI are required; without either nothing is prepared.
        val player = player ?: return
        val videoUri = videoUri ?: return

        if (log.isEnabled) {
            log.d("[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri")
        }

        val context: Context = playerView.context
        val dataSourceFactory =
            DefaultHttpDataSource.Factory().apply {
                // Every HTTP request for content and ad media sends this user agent.
                setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name)))
            }
        val source = videoUri.host
        if (source != null) {
            val host = source.lowercase()
            // For this host and its subdomains, the set from FtvVideoHelper is sent as one Cookie
            // header, joined with "; "; a null set sends none.
            if (host == "media.videocdn.example" || host.endsWith(".media.videocdn.example")) {
                val ftvSet = FtvVideoHelper.getFtvSet()
                ftvSet?.let { dataSourceFactory.setDefaultRequestProperties(mapOf(
                    "Cookie" to it.joinToString(separator = "; ")
                ))}
            }
        }

        // Any path containing m3u8 is treated as HLS; chunkless preparation lets it prepare from
        // the playlist without first loading media chunks.
        val contentMediaSource: MediaSource =
            if (videoUri.path?.contains("m3u8") == true) {
                val mediaItem =
                    MediaItem.Builder().setUri(videoUri).setMimeType("application/x-mpegURL").build()
                // HLS source for m3u8 paths, progressive source otherwise
                HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            } else {
                val mediaItem = MediaItem.Builder().setUri(videoUri).build()
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }

        // With an ad tag, the content is wrapped in an AdsMediaSource whose ads id is the pair of
        // content and ad URIs, and ad media loads progressively through the same data source
        // factory.
        adTagUri?.let {
            val adsLoader = PrerollAdHelper.createAdsLoader(context, adEventListener, adErrorListener)
            adsLoader.setPlayer(player)
            val adsMediaSource = AdsMediaSource(
                    contentMediaSource,
                    DataSpec(it),
                    Pair.create(videoUri, it),
                    ProgressiveMediaSource.Factory(dataSourceFactory),
                    adsLoader,
                    playerView
            )
            player.setMediaSource(adsMediaSource)
            // Kept so releasePlayer can detach and release the loader together with the player.
            this.adsLoader = adsLoader
        } ?: run {
            player.setMediaSource(contentMediaSource)
        }

        player.prepare()
    }

    private fun releasePlayer() {
        if (log.isEnabled) {
            log.d("[${hashCode()}] release player")
        }
        // The view and ads loader are detached before the player is released.
        playerView.player = null
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
    }

    /**
     * The guard makes repeated calls harmless; pause clears it again.
     */
    private fun startPlayback(animatePosterHide: Boolean = false) {
        if (playbackActive) return
        playbackActive = true
        posterView?.let {
            if (animatePosterHide) {
                // The fade ends by hiding the poster and restoring full alpha, so it shows
                // normally on the next pause.
                posterView.animate()
                    .alpha(0f)
                    .withEndAction {
                        posterView.visibility = View.GONE
                        posterView.alpha = 1f
                    }
            } else {
                posterView.visibility = View.GONE
            }
        }

        if (log.isEnabled) {
            log.d("[${hashCode()}] start video at: $startPositionMs")
        }
        // Seeking first applies the position saved by pause, seekTo or setStartPosition.
        player?.seekTo(startPositionMs)
        player?.play()
        // Ticks that arrive while the main thread is busy are dropped, not queued; the
        // subscription is disposed in pause.
        progressSubscription = Flowable
            .interval(PROGRESS_UPDATE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            .onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (!contentPaused) {
                    val duration: Long = getDuration()
                    if (duration > 0) {
                        val current: Long = getCurrentPosition()
                        // E.g. position 2000 of 8000 gives 25; values outside 0 to 100 are not
                        // reported.
                        val percent = current * 100f / duration
                        if (percent >= 0 && percent <= 100) {
                            callbacks?.onProgress(percent, duration)
                        }
                    }
                }
            }
        if (!muted) {
            playerView.context?.let {
                val audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The listener ignores focus changes; it is kept only so pause can abandon the
                // same request.
                audioFocusListener = AudioManager.OnAudioFocusChangeListener { }
                audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
    }

    /**
     * Like play, but marks the session before starting and can fade the poster; used by the poster
     * tap.
     */
    private fun requestStartPlayback(animatePosterHide: Boolean) {
        if (!sessionActive) {
            initializePlayer()
            sessionActive = true
        }
        startPlayback(animatePosterHide)
    }

    private val videoSizeListener = object : VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Stored for getVideoAspectRatio.
            videoWidth = width
            videoHeight = height
        }
    }

    private val playerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Playback states: 2 buffering, 3 ready, 4 ended
            when (playbackState) {
                Player.STATE_ENDED -> {
                    if (log.isEnabled) log.d("[${this@VideoPlayer.hashCode()}] playback ended")
                    // Progress is forced to 100 at the end; the pause that follows saves a
                    // position within 500 ms of the end, so the next start restarts from 0.
                    callbacks?.onProgress(100f, getDuration())
                    if (controlView == null) {
                        // Without a control view, pause; the player itself is paused only when there is no poster
                        pause(posterView == null)
                    }
                }
                Player.STATE_READY -> loadingView.visibility = View.GONE
                Player.STATE_BUFFERING -> loadingView.visibility = View.VISIBLE
                else -> Unit
            }
            // Checked on every state change, so this callback can fire more than once after the
            // media is fully buffered.
            if (player?.bufferedPercentage == BUFFERED_PERCENTAGE_FLAG_COMPLETE_BUFFERING) {
                if (log.isEnabled) log.d("[${this@VideoPlayer.hashCode()}] buffering complete")
                callbacks?.onBufferingComplete()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    // Counts each move into playing within the first 500 ms of content, and opens
                    // a play-time interval, unless an ad has paused the content.
                    if (getCurrentPosition() <= 500) {
                        rebufferCount++
                    }
                    resumeTimeMs = SystemClock.elapsedRealtime()
                }
            } else {
                // Closes the open interval, if any, into the accumulated play time.
                if (resumeTimeMs != 0L) {
                    accumulatedPlayTimeMs += SystemClock.elapsedRealtime() - resumeTimeMs
                }
                resumeTimeMs = 0
            }

            callbacks?.onPlayingChanged(isPlaying)
        }
    }

    /**
     * Any STARTED event sets adPlaying; other events never clear it. Content pause and resume
     * close and reopen the play-time interval, so ad time is not counted as content play time.
     */
    private val adEventListener = AdEvent.AdEventListener { event ->
        setAdPlaying(isAdPlaying() || event.type == AdEvent.AdEventType.STARTED)

        if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (resumeTimeMs != 0L) {
                accumulatedPlayTimeMs += SystemClock.elapsedRealtime() - resumeTimeMs
            }
            resumeTimeMs = 0
        } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            resumeTimeMs = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(event, contentPaused)
    }

    private val adErrorListener = AdErrorEvent.AdErrorListener { event ->
        if (log.isEnabled) {
            log.d("[${hashCode()}] IMA ad error event: ${event.error}")
        }
    }

    /**
     * Progress is reported every 400 ms while playing, and a buffered percentage of exactly 100
     * triggers onBufferingComplete.
     */
    companion object {
        // Buffered percentage reported once the whole media is buffered
        private const val BUFFERED_PERCENTAGE_FLAG_COMPLETE_BUFFERING = 100

        // Interval between progress updates
        private const val PROGRESS_UPDATE_INTERVAL_MILLIS = 400L
    }
}

/** Where the next playback starts, in milliseconds. */
val VideoPlayer.startPosition: Long
    get() = getStartPosition()
