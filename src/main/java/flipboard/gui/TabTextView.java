/*
 * A text view that paints a horizontal band of its text in a fill color and the rest in a base
 * color, as a tab highlight. setClipColors stores the colors and band edges. onDraw then draws the
 * text up to three times under clip rectangles, once per color region.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import app.util.CollectionUtils;

public class TabTextView extends FLTextView {
    private int baseColor;
    private int fillColor;
    private int clipStart;
    private int clipEnd;

    public TabTextView(Context context) {
        super(context);
    }

    public void setClipColors(int base, int fill, int start, int end) {
        baseColor = base;
        fillColor = fill;

        // Edges are kept within 0 and the width: with width 100, a start of -10 and an end of 150
        // become 0 and 100. Before layout the width is 0, so both clamp to 0.
        start = CollectionUtils.clamp(start, 0, getWidth());
        end = CollectionUtils.clamp(end, 0, getWidth());
        // Only a change of the clamped edges triggers a redraw; new colors alone wait for the next
        // draw.
        if (start != clipStart || end != clipEnd) {
            clipStart = start;
            clipEnd = end;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A band that covers part of the width and is not empty needs three passes: base left of
        // clipStart, fill between, base right of clipEnd. Width 100 with a band of 30..60 takes
        // this path.
        if ((clipStart > 0 || clipEnd < getWidth()) && clipStart != clipEnd) {
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(fillColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        } else {
            // A band of 0..width paints everything in the fill color in one pass; an empty band
            // such as 40..40 paints it all in the base color.
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(fillColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        }
    }
}
