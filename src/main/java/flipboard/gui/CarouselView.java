package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.AppResources.AttrRes;
import app.AppResources.ColorRes;
import app.AppResources.DimenRes;
import app.AppResources.DrawableRes;
import app.AppResources.IdRes;
import app.AppResources.LayoutRes;
import app.AppResources.StringRes;
import app.AppResources.StyleableRes;
import app.util.AndroidUtilsKt;
import app.util.CollectionUtils;
import app.util.DisplayUtil;
import app.util.StringFormatter;
import app.util.RecycleBin;
import app.storage.AdSessionListener;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.BoardSectionActionsKt;
import flipboard.gui.section.item.SectionItem;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * CarouselView is a View that uses the viewPager to implement a block of content where swiping left and
 * right can show a diverse set of items.
 */
public class CarouselView extends BaseLayoutView implements ViewPager.OnPageChangeListener, AdSessionListener {

	private SyncedViewPager viewPager;
	private IndicatorView indicator;

	private View headerView;
	private FLTextView titleView;
	private FLTextView subtitleView;
	private ImageView optOutView;
	private FLTextView pageCountView;
	private FlipboardActivity activity;
	private float widthRatio;
	private float heightRatio;
	int pageWidth;
	int pageHeight;

	/**
	 * Optional listener for page changes.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	private final ItemPagerAdapter adapter = new ItemPagerAdapter();
	private ImageView swipeHint;
	private boolean scrollLocked = false;

	public interface CarouselPageListener {
		void setPageSize(int w, int h);

		void setScrollOffset(float offset);
	}

	/**
	 * Moves each CarouselPageListener page against the scroll, so a page wider than pageWidth
	 * travels only part of the way, and reports the page's position to it.
	 */
	class CarouselPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			if (page instanceof CarouselPageListener) {
				int pageWidth = page.getWidth();
				// The page is pulled back by two thirds of how much wider it is than pageWidth.
				// Example: a 900px page with pageWidth 600 gives (300 * 2) / 3 = 200, so at
				// position 1 it is shifted by -200px. The division truncates.
				int offset = pageWidth - CarouselView.this.pageWidth;
				offset = (offset * 2) / 3;

				// position is 0 for the centred page, negative to its left and positive to its
				// right, and the shift grows linearly with it.
				page.setTranslationX(-position * offset);

				((CarouselPageListener)page).setScrollOffset(position);
			}
		}
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Tints a text or image view with the on or off colour of the page. While scrolling, it mixes
	 * the colours of the current and the next page by positionOffset. A null view is skipped, and
	 * other view types are left unchanged.
	 */
	private void applyColor(View view, int position, float positionOffset, int colorResId, int offColorResId) {
		if (view == null) {
			return;
		}

		final int onColor = ContextCompat.getColor(getContext(), colorResId);
		final int offColor = ContextCompat.getColor(getContext(), offColorResId);

		int textColor;
		// An offset of exactly 0 means the pager rests on a page, so position + 1 is not
		// consulted.
		if (positionOffset == 0) {
			textColor = isHighlighted(position) ? onColor : offColor;
		} else {
			int first = isHighlighted(position) ? onColor : offColor;
			int second = isHighlighted(position + 1) ? onColor : offColor;
			textColor = DisplayUtil.blendColors(first, second, positionOffset);
		}

		if (view instanceof FLTextView) {
			((FLTextView) view).setTextColor(textColor);
		} else if (view instanceof ImageView) {
			((ImageView)view).setColorFilter(textColor);
		}
	}

	/**
	 * Set the text in the Header to the correct Texts and colors for the current scrollState.
	 *
	 * @param position the CarouselView position.
	 * @param positionOffset the CarouselView position offset.
	 */
	private void updateHeader(int position, float positionOffset) {
		// The header only exists after bindHeader, so before that there is nothing to recolour.
		if (headerView == null) {
			return;
		}

		if (pageCountView != null) {
			// The page number is 1-based. Example: position 2 with 5 items shows page 3 of 5.
			pageCountView.setText(StringFormatter.format(getContext().getString(StringRes.page_count_format), position + 1, adapter.getCount()));
		}

		applyColor(titleView, position, positionOffset, ColorRes.header_text_highlighted, ColorRes.header_title_default);
		applyColor(subtitleView, position, positionOffset, ColorRes.header_subtitle_highlighted, ColorRes.header_subtitle_default);
		applyColor(pageCountView, position, positionOffset, ColorRes.header_text_highlighted, ColorRes.header_page_count_default);
		applyColor(optOutView, position ,positionOffset, ColorRes.header_text_highlighted, ColorRes.header_opt_out_default);

		// mutate() keeps the alpha change from reaching other drawables that share this resource's
		// state.
		Drawable headerBackground = headerView.getBackground();
		if (positionOffset == 0) {
			// At rest, the background is fully opaque on a highlighted page and fully transparent
			// otherwise.
			headerBackground.mutate().setAlpha(isHighlighted(position) ? 255 : 0);
		} else if (isHighlighted(position) != isHighlighted(position + 1)) {
			// The alpha fades toward the next page's state. Example: offset 0.25 gives 63 when
			// moving onto a highlighted page, and (int)(255 * 0.75) = 191 when leaving one.
			int fadeAmount = (int) (isHighlighted(position + 1) ? (positionOffset * 255) : (255 * (1 - positionOffset)));
			headerBackground.mutate().setAlpha(fadeAmount);
		}
	}

	/**
	 * Reads the styled attributes and sets up the view pager and the optional indicator.
	 */
	private void init(Context context, AttributeSet attrs) {
		// The context must be a FlipboardActivity, or this cast throws.
		activity = (FlipboardActivity)context;
		String indicatorPattern = null;
		int pageMargin = DisplayUtil.dpToPx(0f, context);
		float widthRatio = 1f;
		float heightRatio = 1f;
		if (attrs != null) {
			TypedArray attrArray = context.obtainStyledAttributes(attrs, StyleableRes.carousel_view);
			// XML ratios default to 1 and are clamped to [0, 1]. Example: 1.5 becomes 1.
			widthRatio = CollectionUtils.clamp(attrArray.getFloat(StyleableRes.carousel_view_width_ratio, 1f), 0f, 1f);
			heightRatio = CollectionUtils.clamp(attrArray.getFloat(StyleableRes.carousel_view_height_ratio, 1f), 0f, 1f);
			// The page margin is 0px unless the attribute gives one.
			pageMargin = attrArray.getDimensionPixelSize(StyleableRes.carousel_view_page_margin, pageMargin);
			indicatorPattern = attrArray.getString(StyleableRes.carousel_view_indicator_pattern);
			// A TypedArray must be recycled once it has been read.
			attrArray.recycle();
		}
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		// onLayout places the children from x = 0, so padding is forced to zero.
		setPadding(0, 0, 0, 0);

		viewPager = new SyncedViewPager(context);
		viewPager.setPageMargin(pageMargin);
		viewPager.setOverScrollMode(OVER_SCROLL_NEVER);
		// This view forwards pager events to pageChangeListener after updating the header and
		// indicator.
		viewPager.setOnPageChangeListener(this);
		addView(viewPager);

		// The indicator is created only for a non-empty pattern. Every later use checks it for
		// null.
		if (!TextUtils.isEmpty(indicatorPattern)) {
			indicator = new IndicatorView(context, indicatorPattern, this);
			ViewGroup.MarginLayoutParams indicatorParams = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			indicatorParams.setMargins(
					0,
					getResources().getDimensionPixelSize(DimenRes.carousel_indicator_margin_top),
					0,
					0);
			addView(indicator, indicatorParams);
		}

		// true makes the pager draw pages from last to first.
		viewPager.setPageTransformer(
				true,
				new CarouselPageTransformer());
	}

	/**
	 * Requires swipeHint to be set. The hint slides from 3% of the parent width to the left back
	 * to 0 over 600 ms, reversing forever.
	 */
	private void startHintAnimation() {
		swipeHint.setVisibility(VISIBLE);
		final TranslateAnimation hintAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.03f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		hintAnimation.setDuration(600);
		hintAnimation.setRepeatCount(Animation.INFINITE);
		hintAnimation.setRepeatMode(Animation.REVERSE);
		hintAnimation.setInterpolator(new LinearInterpolator());
		swipeHint.setAnimation(hintAnimation);
	}

	/**
	 * Bind the main header text for this grouped carousel item.
	 * Nothing is bound if the feedItem has no title.
	 *
	 * @param feedItem the FeedItem to extract the data from
	 */
	public void bindHeader(final Section section, final FeedItem feedItem) {
		// A null or empty title returns early and leaves any existing header as it was.
		String title = feedItem.getTitle();
		if (TextUtils.isEmpty(title)) {
			return;
		}
		String subtitle = null;
		FeedItemRenderHints hints = feedItem.getGroupRenderHints();
		if (hints != null) {
			subtitle = hints.subtitle;
		}

		// The header is inflated once. Later calls rebind the same child views.
		if (headerView == null) {
			// If a header doesn't already exist, create it and add it to the top of the carousel.
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// attachToRoot is false because the view is added by addView on the next line.
			headerView = inflater.inflate(LayoutRes.carousel_header, this, false);
			addView(headerView);
			// We more refer to this as header than indicator at this point.
			if (indicator != null) {
				((ViewGroup.MarginLayoutParams) indicator.getLayoutParams()).topMargin = 0;
			}
		}

		final FLTextView titleTextView = (FLTextView) headerView.findViewById(IdRes.carousel_header_title);
		FLTextView subtitleTextView = (FLTextView) headerView.findViewById(IdRes.carousel_header_subtitle);
		final ImageView optOutIcon = (ImageView) headerView.findViewById(IdRes.carousel_header_option_icon);

		FLTextView pageCountTextView = (FLTextView) headerView.findViewById(IdRes.carousel_header_page_count);

		titleTextView.setText(title);
		// The page count starts at 1, out of the adapter's current item count.
		pageCountTextView.setText(StringFormatter.format(getContext().getString(StringRes.page_count_format), 1, adapter.getCount()));

		// The page count aligns to the bottom of the lowest visible line, which is the subtitle
		// when one is shown and the title otherwise.
		int titleLowAnchor = IdRes.carousel_header_title;
		RelativeLayout.LayoutParams pageLayoutParams = (RelativeLayout.LayoutParams) pageCountTextView.getLayoutParams();
		if (TextUtils.isEmpty(subtitle)) {
			subtitleTextView.setVisibility(GONE);
		} else {
			subtitleTextView.setText(subtitle);
			subtitleTextView.setVisibility(VISIBLE);
			titleLowAnchor = IdRes.carousel_header_subtitle;
		}
		// The page count sits at the start of the opt-out icon, or of the header end when the icon
		// is hidden.
		int titleRightAnchor = IdRes.carousel_header_option_icon;
		final FeedSectionLink optOutLink = feedItem.getOptOutSectionLink();
		if (optOutLink != null) {
			optOutIcon.setVisibility(View.VISIBLE);
			optOutIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The title text is read when the click happens, not when the header is bound.
					BoardSectionActionsKt.optOutOfFranchise(
							(FlipboardActivity) getContext(),
							section,
							feedItem,
							optOutLink,
							titleTextView.getText().toString()
					);
				}
			});
		} else {
			optOutIcon.setVisibility(View.GONE);
			titleRightAnchor = IdRes.carousel_header_end;
		}

		pageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleLowAnchor);
		pageLayoutParams.addRule(RelativeLayout.START_OF, titleRightAnchor);

		// These are kept so updateHeader can recolour them while scrolling.
		titleView = titleTextView;
		subtitleView = subtitleTextView;
		this.optOutView = optOutIcon;
		pageCountView = pageCountTextView;
	}

	public void syncWith(SyncedViewPager master) {
		viewPager.setViewPager(master);
		viewPager.setSyncEnabled(true);
		master.setSyncEnabled(false);
	}

	@Override
	public boolean setActive(boolean scrollLock) {

		if (scrollLock){
			activity.setTouchInterceptState(false, false);
		} else {
			if (scrollLocked) {
				activity.restoreTouchState();
			}
		}

		scrollLocked = scrollLock;

		return scrollLocked;
	}

	/** Get how much height the non-scrollable header attached to the top of the CarouselView is taking up. */
	public int getHeaderHeight() {
		int headerHeight = headerView != null ? headerView.getMeasuredHeight() : 0;
		int indicatorHeight = indicator != null ? indicator.getMeasuredHeight() : 0;
		// The spacing is added unconditionally, even when there is no header or indicator.
		int bottomSpacing =
				(int) getContext().getResources().getDimension(DimenRes.carousel_indicator_margin_top);
		return headerHeight + indicatorHeight + bottomSpacing;
	}

	/** Get number of ViewPager items currently loaded in memory. */
	public int getViewCount() {
		return adapter.getActiveViewCount();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// The header goes at the top and the indicator directly below it. The pager starts at 0
		// and is measured to the full height, so it lies behind both.
		int start = layoutChild(headerView, 0, 0, width, Gravity.CENTER);
		layoutChild(indicator, start, 0, width, Gravity.CENTER);
		layoutChild(viewPager, 0, 0, width, Gravity.CENTER);
		int hintOffset = getResources().getDimensionPixelSize(DimenRes.swipe_hint_offset);
		// The hint sits swipe_hint_offset in from the right edge.
		int x = r - l - hintOffset;
		LayoutHelper.layoutRight(swipeHint, x, t, b, Gravity.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int fullHeight = MeasureSpec.getSize(heightMeasureSpec);
		int height = fullHeight;

		// Calculate how much height the non-scrollable header + indicator attached to the top is taking up.
		measureChildView(headerView, widthMeasureSpec, heightMeasureSpec);
		measureChildView(swipeHint, widthMeasureSpec, heightMeasureSpec);
		if (indicator != null) {
			measureChildWithMargins(indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// Twice the indicator height is reserved, and the header height is not subtracted.
			height -= indicator.getMeasuredHeight() * 2;
		}

		// The page height is the remaining height scaled by heightRatio, the page width that height scaled by widthRatio.
		pageHeight = (int)(height * heightRatio);
		// Example: full height 1000 with a 40px indicator leaves 920. A heightRatio of 0.5 gives
		// pageHeight 460, and a widthRatio of 0.8 then gives pageWidth 368.
		pageWidth = (int)(pageHeight * widthRatio);

		// Always set viewPager's height to MATCH_PARENT
		viewPager.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateHeader(position, positionOffset);
		if (indicator != null) {
			indicator.updatePosition(position, positionOffset);
		}
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
		if (swipeHint != null) {
			// The hint animates only on the first page. On any other page it is stopped and
			// hidden.
			if (position == 0) {
				startHintAnimation();
			} else {
				swipeHint.setAnimation(null);
				swipeHint.setVisibility(GONE);
			}
		}
	}

	/**
	 * Set the list of items to display.
	 */
	public void setItems(List items) {
		// Throws unless setViewAdapter was called first.
		adapter.setItems(items);

		if (indicator != null) {
			indicator.setIndicatorCount(adapter.getCount());
			indicator.updatePosition(0, 0);
		}
		// Resets the hint and notifies the listener as if the first page had been selected.
		onPageSelected(0);
	}

	/**
	 * Listener for events associated with scrolling through the carousel pages,
	 * including page changes.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * Set the adapter to provide views for the carousel items.
	 */
	public void setViewAdapter(ViewAdapter viewAdapter) {
		adapter.setViewAdapter(viewAdapter);
		viewPager.setAdapter(adapter);
		// Two pages on each side are kept alive, so up to five views are active at once.
		viewPager.setOffscreenPageLimit(2);
	}

	public void addSwipeHint() {
		swipeHint = new ImageView(getContext());
		swipeHint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableRes.swipe_hint, null));
		swipeHint.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
		// The hint starts animating as soon as it is added.
		addView(swipeHint);
		startHintAnimation();
	}



	/**
	 * ItemPagerAdapter extends PagerAdapter to provide page views,
	 * reusing destroyed views through a view pool.
	 */
	class ItemPagerAdapter extends PagerAdapter {

		private final List items = new ArrayList();
		private final RecycleBin<Integer> viewCache = new RecycleBin<>(10, 3);
		/**
		 * Keyed by adapter position.
		 */
		private final SparseArray<View> activeViews = new SparseArray<>();

		private ViewAdapter viewAdapter;

		/**
		 * From androidx.viewpager.widget.PagerAdapter.
		 */
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// A destroyed page leaves the container and the active map, then is pooled by item
			// type to be handed back later as convertView.
			container.removeView((View) object);
			View view = (View) object;
			activeViews.remove(position);

			int itemType = viewAdapter.getItemType(getItem(position), position);
			viewCache.add(itemType, view);
		}

		/**
		 * From androidx.viewpager.widget.PagerAdapter.
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * From androidx.viewpager.widget.PagerAdapter.
		 */
		public final Object instantiateItem(ViewGroup container, final int position) {
			Object item = getItem(position);

			// A pooled view of the same type, possibly null, is offered to the ViewAdapter for
			// reuse.
			View cachedView = viewCache.obtain(viewAdapter.getItemType(item, position), View.class);
			View itemView = viewAdapter.getView(item, position, cachedView, container);

			if (itemView instanceof CarouselPageListener) {
				((CarouselPageListener)itemView).setPageSize(pageWidth, pageHeight);
			}

			container.addView(itemView);
			// Recorded so isHighlighted and getItemView can find the page by position.
			activeViews.put(position, itemView);
			return itemView;
		}

		/**
		 * From androidx.viewpager.widget.PagerAdapter.
		 */
		public final boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view.
			return view == object;
		}

		/**
		 * Get the view for the items in this Adapter that is currently active.
		 *
		 * @param position the position to get
		 */
		public View getActiveView(int position) {
			return activeViews.get(position);
		}

		public int getActiveViewCount() {
			return activeViews.size();
		}

		/**
		 * Set the list of items that should be displayed in this ViewPager.
		 * This duplicates a source list, so is safe to use on a list that may get modified later.
		 *
		 * @param newItems a List of items to be displayed in the ViewPager for this adapter.
		 */
		void setItems(List newItems) {
			if (viewAdapter == null) {
				throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
			}
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		/**
		 * Supply an object that will create and bind views for each element in the data set.
		 */
		void setViewAdapter(ViewAdapter viewAdapter) {
			this.viewAdapter = viewAdapter;
		}
	}

	/**
	 * Interface for objects that provide views in ViewPager pages.
	 * This is similar to ArrayAdapter, but simplified to remove
	 * layout code that isn't needed by the carousel.
	 */
	public interface ViewAdapter<T> {
		View getView(T item, int position, View convertView, ViewGroup parent);

		int getItemType(T item, int position);
	}

	public View getItemView(int position) {
		return adapter.getActiveView(position);
	}

	/**
	 * Determines if a page should be highlighted
	 *
	 * @param position the selected page.
	 * @return true if the page should be highlighted.
	 */
	public boolean isHighlighted(int position) {
		// The theme flag carousel_highlight_all highlights every page.
		boolean highlightAll = AndroidUtilsKt.getThemeBoolean(getContext(), AttrRes.carousel_highlight_all, false);
		// Requires the page at position to be active and to be a SectionItem.
		SectionItem itemView = (SectionItem) adapter.getActiveView(position);
		return highlightAll || itemView.isInteractive() || itemView.getItem() != null && itemView.getItem().isVideo();
	}

	/**
	 * Refresh the viewpager, rebinding the adapter first when unbind is true.
	 */
	public void refresh(boolean unbind) {
		if (unbind) {
			// Setting the adapter again makes the pager drop and recreate all of its pages.
			viewPager.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	public void clearBackground() {
		if (headerView != null) {
			// Replaces the background whose alpha updateHeader fades, so later fades act on the
			// transparent drawable.
			headerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/**
	 * Marks the carousel as an ad's. An ad offers nothing to opt out of, so the header's opt-out
	 * icon is hidden.
	 */
	public void markAsAd() {
		if (optOutView != null) {
			optOutView.setVisibility(View.GONE);
		}
	}
}
