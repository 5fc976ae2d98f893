/*
 * Plays an animated Movie as a looping Drawable. Each draw advances playback by the real time
 * since the last frame and renders that frame into an offscreen bitmap the size of the movie. It
 * then paints the bitmap center-cropped into the bounds. While running, draw schedules its own
 * next invalidate, so start() begins a self-sustaining redraw loop and stop() ends it after the
 * current frame.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

/**
 * A {@link android.graphics.drawable.Drawable} that plays an animated {@link Movie}, scaled to fill its bounds.
 */
public class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final int duration;
    private final Canvas frameCanvas;
    private final Bitmap frameBitmap;

    private boolean playing;
    private long lastFrameTime;
    private int playbackPosition;
    private Rect bounds;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        // RGB_565 has no alpha channel, so transparent pixels of the movie come out opaque.
        this.frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        this.frameCanvas = new Canvas(frameBitmap);
        this.duration = movie.duration();

        // Holds the same Rect that getBounds returns, which Drawable updates in place on
        // setBounds.
        bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        long currentTime = SystemClock.elapsedRealtime();

        // The first draw after a start, stopped playback and zero-length movies do not advance.
        // The position wraps so playback loops, e.g. with a duration of 1000, 950 plus 100
        // elapsed becomes 50.
        if (playing && duration > 0 && lastFrameTime > 0) {
            playbackPosition += currentTime - lastFrameTime;
            playbackPosition = playbackPosition % duration;
            movie.setTime(playbackPosition);
        }

        movie.draw(frameCanvas, 0, 0);

        canvas.save();

        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        // The larger ratio makes the frame cover the bounds, with the overflow cropped evenly.
        // Bounds of 200x100 with a 100x100 movie give scale 2, a 200x200 frame, and offsets 0 and
        // -50.
        float scale = Math.max((float) boundsWidth / movie.width(), (float) boundsHeight / movie.height());

        int drawnFrameWidth = (int) (movie.width() * scale);
        int drawnFrameHeight = (int) (movie.height() * scale);

        int xOffset = (boundsWidth - drawnFrameWidth)/2;
        int yOffset = (boundsHeight - drawnFrameHeight)/2;
        canvas.translate(xOffset, yOffset);
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0, 0, null);

        canvas.restore();

        // Stored for the next draw's elapsed time; start() zeroes it so a resumed run does not
        // jump ahead by the paused time.
        lastFrameTime = currentTime;
        // Reposts invalidateSelf through FlipboardManager with a 44L delay, which calls draw again
        // and keeps the loop going until stop() is called.
        if (isRunning()) {
            FlipboardManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44L);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getOpacity() { return 0; }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public boolean isRunning() {
        // A zero-duration movie never counts as running, so it draws a single still frame.
        return movie.duration() > 0 && playing;
    }

    @Override
    public void start() {
        playing = true;
        lastFrameTime = 0;
        invalidateSelf();
    }

    @Override
    public void stop() {
        playing = false;
    }
}
