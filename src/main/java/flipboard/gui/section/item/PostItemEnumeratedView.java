/*
 * Draws a numbered list entry: a number with a title and subtitle placed either beside it or below
 * it. setNumber must be called before bindItem, since bindItem copies the number into its text
 * view, and an unset number shows as 0. onMeasure chooses where the number goes by device type:
 * left of the text on tablets, above it otherwise. onLayout reads that choice, so the positions
 * depend on a prior measure pass. setClickListener does nothing, and isItemVisible and
 * isInteractive always return false.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.gui.section.SectionMetricFormatter;

public class PostItemEnumeratedView extends ViewGroup implements SectionItem {
    private FeedItem item;
    private int number;
    private FLStaticTextView titleView;
    private FLStaticTextView subtitleView;
    private FLStaticTextView numberView;
    private NumberPosition numberPosition;
    /**
     * One size is used for phone padding, the gap between number and text, and the gap between
     * title and subtitle.
     */
    private final int spacing = getResources().getDimensionPixelSize(R.dimen.divider_margin_m);

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding is applied only on phones. Other devices lay out from the view's edges unless
        // padding comes from elsewhere.
        if (FlipboardManager.getInstance().isPhone()) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        String title = SectionMetricFormatter.titleOf(item);
        titleView.setText(title);
        subtitleView.setText(SectionMetricFormatter.subtitleOf(item));
        // Copies whatever value setNumber last stored, 0 by default.
        numberView.setText(String.valueOf(number));
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        titleView = (FLStaticTextView) findViewById(R.id.item_title);
        subtitleView = (FLStaticTextView) findViewById(R.id.item_date_text_view);
        numberView = (FLStaticTextView) findViewById(R.id.enumerated_number);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        // The number always takes its measured size at the top-left corner of the padded area.
        int r = l + numberView.getMeasuredWidth();
        int b = t + numberView.getMeasuredHeight();

        numberView.layout(l, t, r, b);

        // For numberLeft, the text starts one spacing to the right of the number at the same top.
        // In every other case, including before any measure when the field is null, the text
        // starts directly under the number at the left edge.
        if (numberPosition == NumberPosition.numberLeft) {
            l = r + spacing;
        } else {
            t = b;
        }

        b = t + titleView.getMeasuredHeight();
        titleView.layout(l, t, l + titleView.getMeasuredWidth(), b);

        t = b + spacing;
        subtitleView.layout(l, t, l + subtitleView.getMeasuredWidth(), t + subtitleView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The view takes the full spec size in both directions, whatever the spec mode.
        setMeasuredDimension(width, height);

        numberView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        int availableTextWidth = width - getPaddingLeft() - getPaddingRight();
        int availableTextHeight = height - getPaddingTop() - getPaddingBottom();

        if (FlipboardManager.getInstance().isTabletDevice()) {
            // l | r
            numberPosition = NumberPosition.numberLeft;
            // Example: width 400, padding 16 on each side, number width 30 and spacing 16 gives
            // 368 - 46 = 322 for the text.
            availableTextWidth -= numberView.getMeasuredWidth() + spacing;
        } else {
            // ^ | v
            numberPosition = NumberPosition.numberTop;
            availableTextHeight -= numberView.getMeasuredHeight();
        }

        titleView.measure(
                MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(availableTextHeight, MeasureSpec.AT_MOST));

        // The subtitle gets the height left after the title and one spacing. No check keeps this
        // value from going negative.
        availableTextHeight -= titleView.getMeasuredHeight() + spacing;
        subtitleView.measure(
                MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(availableTextHeight, MeasureSpec.AT_MOST));
    }

    public void setNumber(int index) {
        this.number = index;
    }

    enum NumberPosition {
        numberLeft, numberTop
    }

    @Override
    public void setClickListener(int actionIndex, OnClickListener listener) {
    }

    @Override
    public boolean isItemVisible(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }
}
