/*
 * A VideoView that sizes itself from the screen and the video's dimensions, reports playback and
 * buffer percentages to callbacks on a 400 ms poll, and totals how long the video has played.
 * start() begins the poll and the play timer. pause(), the start of a seek drag and
 * getTotalWatchedTime() fold the running interval into the total, and the end of a seek drag
 * resumes timing if the video is playing. setVideoURI resets both values, and onMeasure reports
 * the computed size regardless of the parent's specs.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;
import app.util.DisplayUtil;

public class WatchTrackingVideoView extends VideoView {
    /**
     * The size used until setVideoSize computes one.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;
    /**
     * Set in start() when a progress listener exists; postProgress divides by it.
     */
    private int duration = -1;
    private final Handler handler = new Handler();
    private final Runnable progressRunnable =  new Runnable() {
        @Override
        public void run() {
            postProgress();
        }
    };

    private TouchCallback touchListener;
    private ProgressCallback progressListener;
    private BufferingCallback bufferingCallback;

    // In-flight watch timer
    long playStartTime;

    // Cumulative time spent playing
    private long watchedMillis;

    public WatchTrackingVideoView(Context context, TouchCallback touchListener, ProgressCallback progressListener) {
        super(context);

        this.touchListener = touchListener;
        this.progressListener = progressListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, so the touch is reported but not consumed.
        touchListener.onTouch();
        return false;
    }

    public void setVideoSize(int sourceWidth, int sourceHeight, int orientation) {
        // Zero dimensions are ignored and the previous size is kept; both branches below divide by
        // a source dimension.
        if (sourceWidth == 0 || sourceHeight == 0) {
            return;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Fill screen
            int smallDimension = Math.min(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
            int largeDimension = Math.max(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
            // Comparing cross products picks the limiting side without floating point. On a
            // 1920x1080 screen, a 640x480 source gives 691200 against 921600, so the width is
            // 691200/480 = 1440 and the height 1080; a 1920x800 source gives 1920x800.
            int horizontalFit = sourceWidth * smallDimension;
            int verticalFit = sourceHeight * largeDimension;
            if (horizontalFit > verticalFit) {
                videoWidth = largeDimension;
                videoHeight = verticalFit / sourceWidth;
            } else {
                videoWidth = horizontalFit / sourceHeight;
                videoHeight = smallDimension;
            }
        } else {
            // Aspect-fit to smaller dimension
            videoWidth = Math.min(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
            // A short screen side of 1080 and a 640x480 source give 1080x810.
            videoHeight = sourceHeight * videoWidth / sourceWidth;
        }

        getHolder().setFixedSize(videoWidth, videoHeight);
        requestLayout();
        invalidate();
    }

    void postProgress() {
        // Polling stops once the video is not playing or no callback is set; start() restarts it.
        if (isPlaying() && (progressListener != null || bufferingCallback != null)) {
            if (progressListener != null) {
                // The percentage played: 30000 of 120000 ms gives 25.
                progressListener.onProgress(getCurrentPosition() * 100 / this.duration);
            }
            if (bufferingCallback != null) {
                bufferingCallback.onBufferingUpdate(getBufferPercentage());
            }

            handler.postDelayed(progressRunnable, 400);
        }
    }

    void pauseWatchTimer() {
        // Accumulate in-flight play-time
        if (playStartTime != 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartTime;
        }
        // Zeroed so that repeated calls do not count the same interval twice.
        playStartTime = 0;
    }

    /**
     * Stops the running interval. Play that continues afterwards is not counted until a seek drag
     * ends while playing, or start() runs on a stopped video.
     */
    public long getTotalWatchedTime() {
        pauseWatchTimer();
        return watchedMillis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public void pause() {
        super.pause();

        pauseWatchTimer();
    }

    public void setBufferingUpdateCallback(BufferingCallback callback) {
        this.bufferingCallback = callback;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);

        // Track when the video is seeked so we do not count that time as "time watched"
        SeekBar seekBar = (SeekBar) controller.findViewById(
                getResources().getIdentifier("mediacontroller_progress", "id", "android"));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseWatchTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Timing resumes when the seek drag ends while the video is playing.
                if (isPlaying()) {
                    playStartTime = SystemClock.elapsedRealtime();
                }
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);

        // A new video starts with no watched time.
        playStartTime = 0;
        watchedMillis = 0;
    }

    @Override
    public void start() {
        if (!isPlaying()) {
            super.start();

            // The timer and the poll start only when a progress listener is set; a buffering
            // callback alone gets no updates from here.
            if (progressListener != null) {
                this.duration = getDuration();
                postProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public interface TouchCallback {
        void onTouch();
    }

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    public interface BufferingCallback {
        void onBufferingUpdate(int progress);
    }
}
