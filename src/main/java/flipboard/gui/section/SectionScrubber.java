/*
 * Page scrubber: a seek bar between optional left and right labels, followed by a busy indicator,
 * all laid out in one centered row. The seek bar runs on a fixed 0–10000 progress scale.
 * setPosition maps a page index onto that scale, and user drags map back to a page index, reaching
 * the ScrubListener only when the page changes. numberOfPages drives both that mapping and the
 * seek bar's measured width. drawForPage paints the labels and a seek bar at a given page onto an
 * outside canvas, then restores the real position.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.util.FlipUtil;

import app.R;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    /**
     * Defaults to five pages until setNumberOfPages is called. position is the page index last set
     * or scrubbed to.
     */
    private int numberOfPages = 5;
    private int position;

    private SeekBar seekBar;
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private FLBusyView loadingView;

    private ScrubListener scrubListener;
    /**
     * Holds the tallest of the busy view, the right label and the seek bar's layout height, as
     * computed in the last onMeasure.
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    private int maxChildHeight() {
        int max = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            max = Math.max(child.getMeasuredHeight(), max);
        }
        return max;
    }

    /**
     * Returns {top, bottom} for a child centered in a band of childHeight whose bottom is
     * currentY. Example: currentY 48, band 40, child 20 gives topEdge = 48 - 10 = 38, so the child
     * spans 18 to 38.
     */
    private int[] centerVertically(View child, int childHeight, int currentY) {
        int topEdge = currentY - ((childHeight - child.getMeasuredHeight()) / 2);

        return new int[] {topEdge - child.getMeasuredHeight(), topEdge};
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);

        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        seekBar = (SeekBar) findViewById(R.id.section_scrubber_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // The fixed 0–10000 range is the scale that setPosition and onProgressChanged convert page
        // indices to and from.
        seekBar.setMax(10000);
        loadingView = (FLBusyView) findViewById(R.id.section_scrubber_busy_view);
    }

    public void drawForPage(Canvas canvas, int position) {
        FlipUtil.assertUiThread("SectionScrubber:drawForPage");

        if (leftLabel.getVisibility() != View.GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }

        if (rightLabel.getVisibility() != View.GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }

        // Temporarily moves the seek bar to the requested page so its thumb is drawn there. The
        // real position is then restored before returning.
        int restoredPosition = this.position;
        setPosition(position);

        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(canvas);
        setPosition(restoredPosition);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int maxChildHeight = maxChildHeight();
        int busyViewWidth = loadingView.getMeasuredWidth();
        int os = leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth();

        // Centers the labels and seek bar, with two standard paddings between them, in the width
        // left after reserving one busy-view width on each side.
        int childLeft = l + busyViewWidth + (r - l - busyViewWidth * 2 - (os + getResources().getDimensionPixelSize(R.dimen.standard_padding) * 2)) / 2;

        if (leftLabel.getVisibility() != View.GONE) {
            int[] rect = centerVertically(leftLabel, maxChildHeight, height);
            leftLabel.layout(childLeft, rect[0], childLeft + leftLabel.getMeasuredWidth(), rect[1]);
        }

        // The left label's width is added even when the label is GONE, so the seek bar's x does
        // not depend on label visibility.
        childLeft += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.standard_padding);
        {
            int[] rect = centerVertically(seekBar, maxChildHeight, height);
            seekBar.layout(childLeft, rect[0], childLeft + seekBar.getMeasuredWidth(), rect[1]);
        }

        childLeft += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.standard_padding);

        if (rightLabel.getVisibility() != View.GONE) {
            int[] rect = centerVertically(rightLabel, maxChildHeight, height);
            rightLabel.layout(childLeft, rect[0], childLeft + rightLabel.getMeasuredWidth(), rect[1]);
        }

        childLeft += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.section_scrubber_busy_spacing);
        {
            int[] rect = centerVertically(loadingView, maxChildHeight, height);
            loadingView.layout(childLeft, rect[0], childLeft + loadingView.getMeasuredWidth(), rect[1]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;

        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (leftLabel.getVisibility() != View.GONE) {
            leftLabel.measure(unspecifiedSpec, unspecifiedSpec);
            rightLabel.measure(unspecifiedSpec, unspecifiedSpec);
        }

        loadingView.measure(unspecifiedSpec, unspecifiedSpec);
        int busyViewWidth = loadingView.getMeasuredWidth();
        measuredChildHeight = Math.max(loadingView.getMeasuredHeight(), rightLabel.getMeasuredHeight());
        int os = busyViewWidth + getResources().getDimensionPixelSize(R.dimen.standard_padding) * 2;
        // Space left for the seek bar after both labels, twice the busy width plus two paddings,
        // and the busy spacing.
        int effectiveWidth = width - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth() - os * 2 - getResources().getDimensionPixelSize(R.dimen.section_scrubber_busy_spacing);

        // The seek bar's height comes from its layout params rather than from a measure pass, and
        // is also used as its exact height below.
        int seekBarHeightHacked = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekBarHeightHacked);

        // The seek bar width grows with the number of pages, limited by the space left.
        Drawable deltaMark = ResourcesCompat.getDrawable(getResources(), R.drawable.section_scrubber_seek_background, null);
        // Example: a 20px minimum mark width and 5 pages ask for 100px, capped at effectiveWidth.
        int effectiveSeekWidth = deltaMark.getMinimumWidth() * numberOfPages;

        seekBar.measure(MeasureSpec.makeMeasureSpec(Math.min(effectiveSeekWidth, effectiveWidth), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(seekBarHeightHacked, MeasureSpec.EXACTLY));

        // The height is the tallest child's measured height. A GONE left label skips re-measuring
        // both labels, so they keep their earlier measured sizes.
        setMeasuredDimension(width, maxChildHeight());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps the progress back to the nearest page. Example: 5 pages and progress 6000 give
            // round(4 × 0.6) = round(2.4) = page 2.
            int position = (int) Math.round(1.0d * (numberOfPages - 1) / 10000 * progress);

            // Only a page change reaches the listener, and position is updated only when a
            // listener is set.
            if (scrubListener != null && position != this.position) {
                this.position = position;
                scrubListener.onScrub(position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Tell the listener that the user released the scrubber.
        if (scrubListener != null) {
            scrubListener.onScrubEnd();
        }
    }

    public void setLeftLabelClick(View.OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setLoading(boolean isLoading) {
        FlipUtil.assertUiThread("SectionScrubber:setLoading");
        if (isLoading) {
            loadingView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the busy view keeps its measured width and the row
            // does not shift.
            loadingView.setVisibility(INVISIBLE);
        }
    }

    public void setNumberOfPages(int numberOfPages) {
        FlipUtil.assertUiThread("SectionScrubber:setNumberOfPages");
        if (numberOfPages != this.numberOfPages) {
            this.numberOfPages = numberOfPages;
            // The seek bar's width depends on the page count, so it is re-laid out, and the
            // current page is re-mapped onto the new scale.
            seekBar.requestLayout();
            setPosition(position);
        }
    }

    public void setPosition(int position) {
        FlipUtil.assertUiThread("SectionScrubber:setPosition");
        // Example: page 2 of 5 gives round(2 / 4 × 10000) = 5000. Setting the progress this way is
        // not marked fromUser, so it does not call the listener.
        int scrubPos = Math.round(1.0f * position / (numberOfPages - 1) * seekBar.getMax());
        seekBar.setProgress(scrubPos);
        this.position = position;
    }

    public void setRightLabelClick(View.OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setScrubberListener(ScrubListener scrubListener) {
        this.scrubListener = scrubListener;
    }

    public interface ScrubListener {
        void onScrub(int position);
        void onScrubEnd();
    }
}
