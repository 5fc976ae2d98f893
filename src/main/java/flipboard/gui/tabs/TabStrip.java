package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

import flipboard.gui.TabTextView;

import app.AppResources.ColorRes;

/**
 * The row of tabs inside SlidingTabLayout: lays the tab views out side by side and draws the
 * selection indicator under the selected tab, sliding it along while the pager is swiped. Title
 * tabs are coloured in the text colour where the indicator lies under them.
 */
class TabStrip extends LinearLayout {
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    final List<ImageView> iconViews = new ArrayList<>();
    final List<TabTextView> textViews = new ArrayList<>();
    /** The adapter's item type of each tab, by tab index. */
    final SparseIntArray tabTypes = new SparseIntArray();

    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness;
    private int indicatorColor;
    private int tabTextColor;
    /** The colour of tab titles away from the indicator, as SlidingTabLayout gives them. */
    private final int baseTextColor;
    private int[] selectedIndicatorColors = new int[0];
    private boolean distributeEvenly;
    private int selectedPosition;
    private float selectionOffset;
    private int selectedType = -1;

    TabStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        baseTextColor = ContextCompat.getColor(context, ColorRes.tab_text);
        indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
    }

    void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    void setTabTextColor(int color) {
        tabTextColor = color;
        invalidate();
    }

    void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        requestLayout();
    }

    void setSelectedIndicatorColors(int... colors) {
        selectedIndicatorColors = colors != null ? colors : new int[0];
        invalidate();
    }

    /** Called while the pager scrolls: position is the left page, offset the fraction moved to the next. */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    /** The selected tab and its item type, which picks the indicator colour among the selected colours. */
    void setSelectedTab(int position, int itemType) {
        selectedPosition = position;
        selectedType = itemType;
        selectionOffset = 0f;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    public void addView(View child) {
        if (distributeEvenly) {
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            child.setLayoutParams(lp);
        }
        super.addView(child);
        if (getChildCount() - 1 == selectedPosition) {
            child.setSelected(true);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        iconViews.clear();
        textViews.clear();
        tabTypes.clear();
    }

    private int currentIndicatorColor() {
        int type = selectedType >= 0 ? selectedType : tabTypes.get(selectedPosition, 0);
        if (selectedIndicatorColors.length == 0) {
            return indicatorColor;
        }
        return selectedIndicatorColors[Math.abs(type) % selectedIndicatorColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int childCount = getChildCount();
        if (childCount == 0 || selectedPosition < 0 || selectedPosition >= childCount) {
            return;
        }
        View selected = getChildAt(selectedPosition);
        int left = selected.getLeft();
        int right = selected.getRight();
        if (selectionOffset > 0f && selectedPosition < childCount - 1) {
            View next = getChildAt(selectedPosition + 1);
            left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
            right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
        }

        // Title tabs: the part over the indicator takes the text colour, the rest the base colour.
        for (TabTextView textView : textViews) {
            textView.setClipColors(baseTextColor, tabTextColor, left - textView.getLeft(), right - textView.getLeft());
        }

        indicatorPaint.setColor(currentIndicatorColor());
        int height = getHeight();
        canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
    }
}
