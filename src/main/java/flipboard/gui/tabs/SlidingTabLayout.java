/*
 * Horizontally scrolling tab bar tied to a ViewPager. setViewPager fills a TabStrip with one icon
 * or text view per adapter page and installs a page listener on the pager. As the pager scrolls,
 * InternalPageListener passes the position and fraction to the strip for its indicator. It also
 * scrolls this view so the current tab sits a fixed offset from the left edge. A tab click either
 * switches pages or, for the tab already shown, reports a reselection to pageListener when one is
 * set.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import flipboard.gui.TabTextView;
import flipboard.service.FlipboardManager;

import app.util.ColorUtils;

import app.AppResources.ColorRes;
import app.resources.DrawableResIds;
import app.resources.ResIds;

/**
 * To be used with ViewPager to provide a tab indicator component which gives constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, add it to your view hierarchy and call
 * {@link #setViewPager(int, ViewPager, TabAdapter)} providing it the ViewPager this layout is being used for.
 * <p>
 * The indicator colors can be set via {@link #setSelectedIndicatorColors(int...)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    final TabStrip tabStrip;
    ViewPager viewPager;
    TabPageListener pageListener;
    TabAdapter tabAdapter;
    /**
     * 24 dp converted to pixels in the constructor, for example 72 px at density 3; subtracted
     * from scroll targets so the selected tab sits that far from the left edge instead of flush
     * with it.
     */
    private int scrollOffset;
    public int indicatorColor;
    public int textColor;
    private Typeface typeface = Typeface.DEFAULT_BOLD;
    /**
     * 0 builds icon tabs and 1 builds text tabs; replaced by each setViewPager call.
     */
    private int tabMode = 1;
    public String fontName = "normal";
    /**
     * -1 selects the 12 sp default in createTextView; any other value is applied as pixels.
     */
    public int textSize = -1;
    public boolean distributeEvenly;
    public int selectedIndicatorColor;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        indicatorColor = ContextCompat.getColor(getContext(), ColorRes.tab_indicator);
        textColor = ContextCompat.getColor(getContext(), ColorRes.tab_accent);
        selectedIndicatorColor = ContextCompat.getColor(getContext(), ColorRes.tab_indicator);

        // Make sure that the Tab Strips fills this View
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // fontName still holds its field default at this point, so the typeface is looked up for
        // that name; createTextView reads this typeface for every text tab.
        typeface = FlipboardManager.getInstance().getTypefaceByName(fontName);

        tabStrip.setIndicatorColor(indicatorColor);
        tabStrip.setTabTextColor(textColor);
        tabStrip.setDistributeEvenly(distributeEvenly);
        setSelectedIndicatorColors(selectedIndicatorColor);
    }

    private ImageView createIconView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(DrawableResIds.tab_background);
        return imageView;
    }

    private TabTextView createTextView(Context context) {
        TabTextView textView = new TabTextView(context);
        textView.setGravity(Gravity.CENTER);
        if (textSize == -1) {
            textView.applyTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setTypeface(typeface);
        textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.tab_text));
        textView.setBackgroundResource(DrawableResIds.tab_background);
        textView.setLines(1);
        textView.setAllCaps(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int hPadding = getResources().getDimensionPixelSize(ResIds.tab_horizontal_padding);
        textView.setPadding(hPadding, 0, hPadding, 0);

        return textView;
    }

    private void populateTabs() {
        View tabView;
        TabClickListener tabClickListener = new TabClickListener();
        // One tab is added per adapter page in page order, so a child's index in tabStrip equals
        // its page index, which scrollToTab and TabClickListener rely on.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            tabView = null;
            // tab mode 0 shows icons, tab mode 1 shows titles
            if (tabMode == 0) {
                ImageView iconView = createIconView(getContext());
                tabView = iconView;
                iconView.setImageResource(tabAdapter.getPageIcon(i));
                iconView.setColorFilter(ColorUtils.resolveColorFilter(getContext(), ColorRes.tab_accent));
                tabStrip.iconViews.add(iconView);
            } else if (tabMode == 1) {
                TabTextView textView = createTextView(getContext());
                tabView = textView;
                textView.setText(tabAdapter.getPageTitle(i));
                tabStrip.textViews.add(textView);
            }
            // All tabs share one listener, which finds the tapped tab by its child index.
            tabView.setOnClickListener(tabClickListener);
            // Icon tabs also get the page title here, so they still have a spoken label.
            tabView.setContentDescription(tabAdapter.getPageTitle(i));
            tabStrip.addView(tabView);
            // Stores the adapter's item type for each page index in the strip.
            tabStrip.tabTypes.put(i, tabAdapter.getItemType(i));
        }
    }

    public void setOnPageChangeListener(TabPageListener listener) {
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(int tabMode, ViewPager viewPager, TabAdapter tabAdapter) {
        // Clearing first means a repeated call replaces the tabs rather than appending to them.
        tabStrip.removeAllViews();
        this.tabMode = tabMode;
        this.viewPager = viewPager;
        this.tabAdapter = tabAdapter;
        // A null pager still updates the mode and adapter but builds no tabs.
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalPageListener());
            populateTabs();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Once attached, the bar jumps to the pager's current page with no partial offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Ignores indexes outside the built tabs, which covers any call made before tabs exist.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Only the first tab at rest scrolls flush to its left edge; any later tab or partial
            // drag subtracts scrollOffset, e.g. left 300 px plus offset 50 px minus 72 px gives a
            // target of 278 px.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Sets the colors of the selected tab indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Page listener with an extra hook for a tap on the tab that is already selected.
     */
    public static class TabPageListener extends ViewPager.SimpleOnPageChangeListener {
        public void onTabReselected(int position) {
        }
    }

    class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Converts the page fraction into pixels of the current tab's width, e.g. 0.25 of a
            // 200 px tab gives 50 px, so the bar scrolls in proportion to the drag.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);

            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so onPageSelected can tell whether a selection arrived while the pager
            // was idle.
            this.scrollState = state;

            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator and the scroll,
            // so they are reset here only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }

            // Runs on every selection, idle or not, and passes the selected page's item type from
            // the adapter.
            tabStrip.setSelectedTab(position, tabAdapter.getItemType(position));
        }
    }

    class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A linear search maps the clicked view back to its page index.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    // Switching pages goes through the pager, whose listener then updates the
                    // strip; tapping the current tab leaves the page unchanged and only notifies
                    // pageListener if one is set.
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    } else if (pageListener != null) {
                        pageListener.onTabReselected(i);
                    }
                    return;
                }
            }
        }
    }
}
