package flipboard.gui;

import android.content.Context;
import android.view.Gravity;

/**
 * The page indicator under a CarouselView's header: one glyph for each page, drawn as text. The
 * pattern gives the glyphs: its first character marks the current page and its second (or the
 * first again, when the pattern has one character) every other page. While the pager scrolls
 * past the middle of a page, the mark moves on to the next one. A carousel of one page shows none.
 */
class IndicatorView extends FLTextView {
    private final char selectedGlyph;
    private final char otherGlyph;
    private int count;
    private int current = -1;

    IndicatorView(Context context, String pattern, CarouselView carousel) {
        super(context);
        selectedGlyph = pattern.charAt(0);
        otherGlyph = pattern.length() > 1 ? pattern.charAt(1) : pattern.charAt(0);
        setGravity(Gravity.CENTER);
        setLines(1);
    }

    void setIndicatorCount(int count) {
        this.count = Math.max(0, count);
        current = -1;
        render(0);
    }

    void updatePosition(int position, float positionOffset) {
        int page = positionOffset >= 0.5f ? position + 1 : position;
        if (page != current) {
            render(page);
        }
    }

    private void render(int page) {
        current = page;
        StringBuilder glyphs = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                glyphs.append(' ');
            }
            glyphs.append(i == page ? selectedGlyph : otherGlyph);
        }
        setText(glyphs);
        setContentDescription(count > 0 ? (Math.min(page, count - 1) + 1) + "/" + count : null);
        setVisibility(count > 1 ? VISIBLE : INVISIBLE);
    }
}
