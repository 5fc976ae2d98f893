/*
 * Shows a video clip inside a page through one child VideoView that is centred and scaled to fit
 * or crop. Loading is put off until the clip is preloaded, explicitly played, or its page is
 * active with autoplay on. Once the player is prepared, it fills in the clip size if none was
 * given, sets the volume, and starts playback if playback is still wanted. Every state change goes
 * out through one subject. Time spent playing is summed between each start and stop. Percent
 * played is polled every 250 ms while the clip plays.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * An inline video inside a page. It plays only while its page is active and autoplay is on (or when
 * told to play), fits or crops the clip to the space it is given, and counts loops and the time
 * spent playing.
 */
public class FLFlippableVideoView extends FrameLayout {
    public enum PlaybackState { Preparing, Prepared, Playing, Paused, Stopped, Buffering, Buffered, Error }

    /** One change of the player's state. */
    public static class StateMessage {
        public final PlaybackState state;

        StateMessage(PlaybackState state) {
            this.state = state;
        }

        public PlaybackState getState() {
            return state;
        }
    }

    /** Told the clip's duration (ms) once it is prepared, and the percent played as it plays. */
    public interface DurationCallback {
        default void onDuration(int duration) {
        }

        default void onProgress(int percentComplete) {
        }
    }

    /**
     * This is also the slack before the end within which a stopped clip is reported as 100%
     * played.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final VideoView videoView;
    /**
     * A BehaviorSubject replays the latest state to each new subscriber, so a late subscriber
     * still learns whether the clip is playing.
     */
    private final BehaviorSubject<StateMessage> states = BehaviorSubject.create();
    private MediaPlayer player;
    private String videoUrl;
    /**
     * Makes loadUri hand the URI to the VideoView at most once per URL; setVideoUrl clears it.
     */
    private boolean uriSet;
    private int videoWidth;
    private int videoHeight;
    /**
     * Written only by onMeasure, so it reads 0 until the first measure pass.
     */
    private int scaledHeight;
    private boolean cropToFit;
    private boolean autoPlay;
    private boolean pageActive;
    private boolean prepared;
    private boolean playRequested;
    private boolean preload;
    private boolean autoplayWithoutSound;
    private boolean muted;
    private boolean looping = true;
    private int loopCount;
    private long watchedMillis;
    /**
     * -1 means no playing stretch is open; otherwise this is the elapsedRealtime at which the
     * current stretch began.
     */
    private long playStartTime = -1;
    /**
     * -1 matches no percent, so the first report after a start or a loop always reaches the
     * callback.
     */
    private int lastPercent = -1;
    private DurationCallback durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    /**
     * Re-posts itself only while the clip plays, so polling stops on its own after a pause, error
     * or end.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            if (videoView.isPlaying()) postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(mp -> {
            player = mp;
            prepared = true;
            // A size set earlier by the caller wins over the clip's own size.
            if (videoWidth == 0 || videoHeight == 0) setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            applyVolume();
            mp.setOnBufferingUpdateListener((p, percent) -> {
                if (bufferingListener != null) bufferingListener.onBufferingUpdate(p, percent);
            });
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) emit(PlaybackState.Buffering);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) emit(PlaybackState.Buffered);
                return false;
            });
            emit(PlaybackState.Prepared);
            if (durationCallback != null) durationCallback.onDuration(videoView.getDuration());
            // Prepared does not mean playing: this starts the clip only if a play was asked for or
            // the page is active with autoplay on.
            resumePlayback();
        });
        videoView.setOnCompletionListener(mp -> {
            // The stretch is closed and the final percent is reported before lastPercent is
            // cleared, so the next loop reports from 0 again.
            stopWatchTimer();
            reportProgress();
            lastPercent = -1;
            if (looping) {
                // Each replay from the start counts as one more loop.
                loopCount++;
                videoView.seekTo(0);
                startPlaying();
            } else {
                emit(PlaybackState.Stopped);
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            stopWatchTimer();
            emit(PlaybackState.Error);
            // Returning true marks the error as handled, so the VideoView shows no error dialog of
            // its own.
            return true;
        });
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
        // All per-clip state is dropped, so the new URL is loaded and prepared from scratch.
        prepared = false;
        uriSet = false;
        player = null;
        if (url == null) {
            videoView.stopPlayback();
            stopWatchTimer();
            emit(PlaybackState.Stopped);
        } else if (preload || playRequested || (autoPlay && pageActive)) {
            loadUri();
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Safe to call repeatedly: it does nothing once this URL has been handed over, or when there
     * is no URL.
     */
    private void loadUri() {
        if (uriSet || videoUrl == null) return;
        uriSet = true;
        emit(PlaybackState.Preparing);
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    /** Loads the clip as soon as its URL is known rather than when it is first played. */
    public void setPreload(boolean preload) {
        this.preload = preload;
        if (preload) loadUri();
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public void setVideoDimensions(int width, int height) {
        setVideoSize(width, height);
    }

    /** True crops the clip to fill the view; false fits the whole clip inside it. */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    /** The height the clip is drawn at inside this view. */
    public int getScaledHeight() {
        return scaledHeight;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    /**
     * This only records the flag; playback starts or stops only when resumePlayback or
     * pausePlayback is called next.
     */
    public void setPageActive(boolean pageActive) {
        this.pageActive = pageActive;
    }

    public boolean getPageActive() {
        return pageActive;
    }

    /** Autoplayed clips start without sound when this is on. */
    public void setAutoplayWithoutSound(boolean autoplayWithoutSound) {
        this.autoplayWithoutSound = autoplayWithoutSound;
        applyVolume();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (player == null) return;
        // With autoplay-without-sound on, an autoplayed clip gets volume 0, and after play() it
        // gets 1. Mute always gives 0.
        float volume = muted || (autoplayWithoutSound && !playRequested) ? 0f : 1f;
        player.setVolume(volume, volume);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
    }

    public Observable<StateMessage> getVideoStateObservable() {
        return states;
    }

    /** Starts the clip (loading it first if needed) if it was asked to play, or its page is active and autoplay is on. */
    public void resumePlayback() {
        if (!playRequested && !(pageActive && autoPlay)) return;
        // Not prepared yet: loading is started, and the prepared listener calls back into
        // resumePlayback.
        if (!prepared) loadUri();
        else if (!videoView.isPlaying()) startPlaying();
    }

    /**
     * Keeps playRequested, so a later resumePlayback plays the clip again.
     */
    public void pausePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            stopWatchTimer();
            emit(PlaybackState.Paused);
        }
    }

    /** Plays the clip, with sound unless muted, loading it first if needed. */
    public void play() {
        playRequested = true;
        applyVolume();
        resumePlayback();
    }

    public void pause() {
        // With the explicit request cleared, only an active page with autoplay on can restart the
        // clip.
        playRequested = false;
        pausePlayback();
    }

    public void playVideo() {
        play();
    }

    public void pauseVideo() {
        pause();
    }

    public void seekToPosition(int positionMs) {
        videoView.seekTo(positionMs);
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Whole seconds spent playing so far, the running stretch included. */
    public long getTotalWatchedTime() {
        // Example: 4500 ms summed plus an open stretch of 1200 ms gives 5700 ms, which is 5
        // seconds.
        long running = playStartTime < 0 ? 0 : SystemClock.elapsedRealtime() - playStartTime;
        return (watchedMillis + running) / 1000;
    }

    private void startPlaying() {
        videoView.start();
        // A new stretch opens only when none is open, so a repeated start does not lose the
        // running time.
        if (playStartTime < 0) playStartTime = SystemClock.elapsedRealtime();
        emit(PlaybackState.Playing);
        // Removing the runnable before posting it keeps a single polling loop running.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    private void stopWatchTimer() {
        removeCallbacks(progressRunnable);
        if (playStartTime >= 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartTime;
            playStartTime = -1;
        }
    }

    private void reportProgress() {
        int duration = videoView.getDuration();
        if (durationCallback == null || duration <= 0) return;
        // The 100L makes the product a long so a long position cannot overflow. Example: 45000 ms
        // of 60000 ms gives 75.
        int percent = (int) Math.min(100, 100L * videoView.getCurrentPosition() / duration);
        // A stopped clip may end slightly short of its duration, so a position within 250 ms of
        // the end counts as 100.
        if (!videoView.isPlaying() && prepared && videoView.getCurrentPosition() >= duration - PROGRESS_INTERVAL_MS) percent = 100;
        if (percent != lastPercent) {
            lastPercent = percent;
            durationCallback.onProgress(percent);
        }
    }

    private void emit(PlaybackState state) {
        states.onNext(new StateMessage(state));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // An unspecified height takes the clip's aspect ratio at this width. Otherwise
            // resolveSize keeps that height within the parent's limit.
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? width * videoHeight / videoWidth
                    : resolveSize(width * videoHeight / videoWidth, heightMeasureSpec);
            // Fitting scales by the smaller ratio, cropping by the larger; the clip stays centred.
            float scaleX = (float) width / videoWidth;
            float scaleY = (float) height / videoHeight;
            // Example: for a 400x300 view and a 1600x900 clip, scaleX is 0.25 and scaleY is about
            // 0.333. Fitting gives 400x225, and cropping gives 533x300.
            float scale = cropToFit ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            int childWidth = Math.round(videoWidth * scale);
            scaledHeight = Math.round(videoHeight * scale);
            videoView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        } else {
            // No clip size is known yet, so the default measure runs and the scaled height is
            // taken from the child.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            scaledHeight = videoView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // When cropping, the child can be wider than this view, and the offset then goes negative.
        // Example: 533 in 400 gives -66, so the overflow is cut evenly on both sides.
        int childLeft = (width - videoView.getMeasuredWidth()) / 2;
        int childTop = (height - videoView.getMeasuredHeight()) / 2;
        videoView.layout(childLeft, childTop, childLeft + videoView.getMeasuredWidth(), childTop + videoView.getMeasuredHeight());
    }
}
