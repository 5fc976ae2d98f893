/*
 * Shows a status post's linked text, an optional image above it, and an action bar anchored at the
 * bottom. bindItem takes text from the item's original: its plain text, or its first URL when the
 * text is empty. isItemVisible stores a top offset that onMeasure takes out of the height and
 * onLayout adds to the start y. onMeasure measures the action bar first, estimates a font size
 * from the remaining area in dp, caps the line count, and keeps the image only if it and the
 * comment-box decoration fit below the text. A bound item is required before measuring, because
 * onMeasure reads item.findOriginal() without a null check.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.R;
import app.util.AndroidUtilsKt;
import flipboard.gui.BaseLayoutView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipLog;

/**
 * A section item that displays status items.
 */
public class StatusItemView extends BaseLayoutView implements SectionItem {
    private ImageView imageView;
    private FLTextView textView;
    private ItemActionBar actionBar;
    private FeedItem item;
    /**
     * Extra space above the content, stored by isItemVisible and read on the next measure and
     * layout.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    private void setTextSizes(int textSize) {
        // Sizes passed here are pixel values from dimension resources.
        textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    @Override
    public void bindItem(Section section, FeedItem feedItem) {
        // The item is stored before the status check, so getItem and onMeasure still see an item
        // that was rejected here.
        item = feedItem;
        if (!item.isStatus()) {
            FlipLog.main.warn("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);

        // The displayed text comes from the original item, while the ad, link target and action
        // bar use the bound item itself.
        FeedItem original = item.findOriginal();

        String itemText = original.getPlainText();
        // in case this status item doesn't have text, but has a url, render that as the text
        if (TextUtils.isEmpty(itemText) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            itemText = original.getUrls().get(0);
        }
        textView.setText(FLTextUtil.createLinkedText(itemText, original.getSectionLinks(), section, feedItem.getFlintAd(), "layout", AndroidUtilsKt.getThemeColor(getContext(), R.attr.colorTextTitle), FlipboardManager.getInstance().getBoldSerifTypeface()));
        actionBar.bind(section, feedItem);
    }

    @Override
    public void setClickListener(int actionIndex, OnClickListener listener) {
        // Only index 0 maps to a view. Any other index leaves the listener unset.
        View button = getActionView(actionIndex);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    @Override
    public boolean isItemVisible(int topOffset) {
        // Always reports visible. It only stores the offset and does not request a new layout
        // itself.
        this.topOffset = topOffset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity)getContext()).registerForContextMenu(this);

        textView = (FLTextView) findViewById(R.id.status_item_view);
        actionBar = (ItemActionBar) findViewById(R.id.status_item_action_bar);
        imageView = (ImageView) findViewById(R.id.status_image_view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int nowY;
        int l = getPaddingLeft();
        int r = (right - left) - getPaddingRight();
        int b = (bottom - top) - getPaddingBottom();
        // When an image is shown, content starts below the top padding plus the stored offset.
        nowY = getPaddingTop() + topOffset;

        if (imageView.getVisibility() != GONE) {
            layoutView(imageView, nowY, l, r, Gravity.START);
            nowY += measuredHeightOf(imageView);
        } else {
            // vertically center the text
            nowY = ((bottom - top) - (measuredHeightOf(textView) + measuredHeightOf(actionBar))) / 2;
        }
        // layout main text
        nowY += layoutView(textView, nowY, l, r, Gravity.START);

        // layout action bar at the bottom of innerContentView
        layoutViewAt(actionBar, b, l, r, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The superclass call sets this view's own measured size, and the code below measures only
        // the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        // choose a font size
        // measure actionBar
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        // The decoration is switched on at the start of every pass, and is switched off at the end
        // only when the image is dropped.
        actionBar.setShowCommentBoxDecoration(true);
        // Height left for the text after the action bar, clamped at 0.
        int textViewSlop = Math.max(contentHeight - actionBar.getMeasuredHeight(), 0);

        // compute available area in square DIP
        float density = getResources().getDisplayMetrics().density;
        float contentWidthDip = contentWidth / density;
        float contentHeightDip = textViewSlop / density;
        // Example: content width 1000 px and slop 800 px at density 2 gives 500 x 400 = 200000
        // square dp.
        float contentAreaDip = contentWidthDip * contentHeightDip;
        // pick a font size
        String text = item.findOriginal().getPlainText();
        // Both thresholds stay 0 for null text. The choice below then depends only on the 160000
        // limit: large at or below it, huge above it.
        int mediumMinTextArea = 0;
        int largeMinTextArea = 0;
        if (text != null) {
            int hugeTextSizePx = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.status_item_text_size_huge);
            int hugeTextSizeDp = (int)(hugeTextSizePx / density);
            int largeTextSizePx = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.status_item_text_size_large);
            int largeTextSizeDp = (int)(largeTextSizePx / density);
            float sizeEstimationDensityFactor = 0.80f;
            // estimate the number of chars per line based on the contentWidthDip
            int largeEstimatedCharsPerLine = (int)(contentWidthDip / hugeTextSizeDp / sizeEstimationDensityFactor);
            // estimate the total number of lines of text for the largest font size
            int largeEstimatedTotalLines = (int)Math.ceil(text.length() / (float)largeEstimatedCharsPerLine);
            // estimate the total height required for the largest text
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Area is estimated as lines x width x size, scaled by the ratio of font scale to
            // density. Example: 4 x 500 x 25 at ratio 1 gives 50000.
            largeMinTextArea = (int)(largeEstimatedTotalLines * contentWidthDip * hugeTextSizeDp * metrics.scaledDensity / density);

            int mediumEstimatedCharsPerLine = (int)(contentWidthDip / largeTextSizeDp / sizeEstimationDensityFactor);
            int mediumEstimatedTotalLines = (int)Math.ceil(text.length() / (float)mediumEstimatedCharsPerLine);
            mediumMinTextArea = (int)(mediumEstimatedTotalLines * contentWidthDip * largeTextSizeDp * metrics.scaledDensity / density);

        }
        // Huge is used only when the area is at least the huge-size estimate and above 160000.
        // Otherwise large is used if the area is at least the large-size estimate, and medium if
        // not. Example: 200000 against 50000 picks huge.
        if (contentAreaDip < largeMinTextArea || contentAreaDip <= 160000) {
            if (contentAreaDip >= mediumMinTextArea) {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_item_text_size_large));
            } else {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_item_text_size_medium));
            }
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_item_text_size_huge));
        }
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        float lineHeight = fontMetrics.bottom - fontMetrics.top;
        lineHeight *= textView.getLineSpacingMultiplier();
        lineHeight += textView.getLineSpacingExtra();
        // Example: slop 800 px and a line height of 60 px gives 13 visible lines at most.
        int estimatedVisibleLines = (int)Math.floor(textViewSlop / lineHeight);
        textView.setMaxLines(estimatedVisibleLines);

        // measure the main text
        measureChildView(textView,
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(textViewSlop, MeasureSpec.AT_MOST));

        // adjust space available for comments
        textViewSlop -= measuredHeightOf(textView);

        // measure the optional image, and hide it if it doesn't fit
        imageView.setVisibility(VISIBLE);
        measureChildView(imageView, widthMeasureSpec, heightMeasureSpec);
        // The image is kept only if its height plus the comment-box decoration's height fits in
        // the space left after the text. Otherwise both are dropped.
        if (measuredHeightOf(imageView) + measuredHeightOf(actionBar.getCommentBoxDecorationView()) <= textViewSlop) {
            // keep the image
        } else {
            // get rid of the image
            imageView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    public View getActionView(int index) {
        switch (index) {
            case 0:
                // Index 0 returns the action bar's flip button. Every other index returns null.
                return actionBar.visibleFlipButton(index);
            default:
                return null;
        }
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
