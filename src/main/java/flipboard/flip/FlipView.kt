package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.app.flipping.DetailView
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.event.FlipEvent
import flipboard.app.flipping.event.FlipEventType
import flipboard.gui.section.PullToRefreshPage
import kotlin.math.abs

/**
 * Shows one page of a [FlipPagerAdapter] at a time; a swipe along [orientation] of more than a
 * quarter of the view turns to the next or the previous page.
 */
class FlipView(context: Context) : FrameLayout(context), FlippingContainer {
	enum class Orientation { HORIZONTAL, VERTICAL }

	var orientation = Orientation.VERTICAL

	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
	private var downX = 0f
	private var downY = 0f
	private var pageIndex = 0
	private var currentItem: Any? = null

	private val observer = object : DataSetObserver() {
		override fun onChanged() = showPage(pageIndex, true)
	}

	var adapter: FlipPagerAdapter? = null
		set(value) {
			field?.let { old ->
				currentItem?.let { old.destroyItem(this, pageIndex, it) }
				currentItem = null
				old.unregisterDataSetObserver(observer)
			}
			field = value
			value?.registerDataSetObserver(observer)
			showPage(pageIndex, true)
		}

	var currentPageIndex: Int
		get() = pageIndex
		set(value) = showPage(value, false)

	/** The view of the page shown, or null when there is none. */
	val currentView: View?
		get() {
			val item = currentItem ?: return null
			return (0 until childCount).map { getChildAt(it) }.firstOrNull { adapter?.isViewFromObject(it, item) == true }
		}

	private fun showPage(index: Int, force: Boolean) {
		val adapter = adapter ?: return
		val target = index.coerceIn(0, maxOf(0, adapter.count - 1))
		if (!force && target == pageIndex && currentItem != null) return
		adapter.startUpdate(this)
		val previousIndex = pageIndex
		currentItem?.let { adapter.destroyItem(this, pageIndex, it) }
		currentItem = null
		activePage?.onActiveChanged(false)
		activePage = null
		pageIndex = target
		if (adapter.count > 0) {
			val item = adapter.instantiateItem(this, target)
			currentItem = item
			adapter.setPrimaryItem(this, target, item)
		}
		adapter.finishUpdate(this)
		if (previousIndex != target) {
			pageSelectedListeners.toList().forEach { it(target, swiping) }
		}
	}

	/** The distance moved along the flip axis and across it since the touch went down. */
	private fun moved(ev: MotionEvent): Pair<Float, Float> =
		if (orientation == Orientation.HORIZONTAL) Pair(ev.x - downX, ev.y - downY) else Pair(ev.y - downY, ev.x - downX)

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
			downX = ev.x
			downY = ev.y
			if (blockParentTouchesAfterFirstPage && pageIndex > 0) {
				parent?.requestDisallowInterceptTouchEvent(true)
			}
			return false
		}
		val (along, across) = moved(ev)
		return ev.actionMasked == MotionEvent.ACTION_MOVE && abs(along) > touchSlop && abs(along) > abs(across)
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				downX = ev.x
				downY = ev.y
			}
			MotionEvent.ACTION_MOVE -> {
				val along = moved(ev).first
				val size = if (orientation == Orientation.HORIZONTAL) width else height
				if (size > 0) {
					val progress = (abs(along) / size).coerceAtMost(1f)
					flipProgressListeners.toList().forEach { it(progress, pageIndex, along.toInt()) }
				}
				// A pull back past the first page shows the pull-to-refresh page, which tells whether a release refreshes.
				pullToRefreshPage?.takeIf { pageIndex == 0 }?.let { page ->
					page.visibility = if (along > 0) View.VISIBLE else View.GONE
					page.bringToFront()
					page.willRefresh = along > size / 4f
				}
			}
			MotionEvent.ACTION_CANCEL -> pullToRefreshPage?.visibility = View.GONE
			MotionEvent.ACTION_UP -> {
				val along = moved(ev).first
				val size = if (orientation == Orientation.HORIZONTAL) width else height
				pullToRefreshPage?.takeIf { it.visibility == View.VISIBLE }?.let { page ->
					page.visibility = View.GONE
					if (page.willRefresh) {
						page.willRefresh = false
						onPullToRefresh?.invoke()
					}
				}
				if (abs(along) > size / 4f) {
					FlipEvents.post(FlipEvent(FlipEventType.FLIP_STARTED))
					swiping = true
					// Swiping towards the start (left or up) turns to the next page.
					currentPageIndex = pageIndex + if (along < 0) 1 else -1
					swiping = false
				}
				// The flip has settled on the page now shown.
				flipProgressListeners.toList().forEach { it(0f, pageIndex, 0) }
			}
		}
		return true
	}

	public override fun onSaveInstanceState(): Parcelable = Bundle().apply {
		putParcelable("super", super.onSaveInstanceState())
		putInt("page", pageIndex)
	}

	public override fun onRestoreInstanceState(state: Parcelable?) {
		if (state is Bundle) {
			@Suppress("DEPRECATION")
			super.onRestoreInstanceState(state.getParcelable("super"))
			currentPageIndex = state.getInt("page")
		} else {
			super.onRestoreInstanceState(state)
		}
	}

	/**
	 * The page shown while a swipe pulls back past the first page; a release once it says it will refresh calls
	 * [onPullToRefresh]. Null: the first page can't be pulled.
	 */
	var pullToRefreshPage: PullToRefreshPage? = null
		set(value) {
			field?.let { removeView(it) }
			field = value
			value?.let {
				it.visibility = View.GONE
				addView(it)
			}
		}

	var onPullToRefresh: (() -> Unit)? = null

	/** The page shown and told it is active, when it was added with activation. */
	private var activePage: DetailView? = null

	/** Set while a swipe turns the page, so page-selected listeners can tell a swipe from a programmatic move. */
	private var swiping = false

	private val pageSelectedListeners = mutableListOf<(page: Int, fromSwipe: Boolean) -> Unit>()

	private val flipProgressListeners = mutableListOf<(flipX: Float, offsetPageIndex: Int, offsetXPixels: Int) -> Unit>()

	/** When true, touches on any page after the first are kept from the parent's own gestures (swipes between tabs). */
	var blockParentTouchesAfterFirstPage = false

	override val currentIndex: Int
		get() = pageIndex

	/**
	 * Adds the view an adapter built for the page being shown. With [activate], a page that is a [DetailView] is told
	 * it is active until it is replaced; a page wrapped in another view is added without it.
	 */
	fun addPage(page: View, activate: Boolean) {
		if (page.parent == null) {
			addView(page)
		}
		activePage?.onActiveChanged(false)
		activePage = if (activate) page as? DetailView else null
		activePage?.onActiveChanged(true)
	}

	/** Called with the page index after each change of the page shown, and whether a swipe made it. */
	fun addPageSelectedListener(listener: (page: Int, fromSwipe: Boolean) -> Unit) {
		pageSelectedListeners.add(listener)
	}

	/** Like [addPageSelectedListener], but the listener is called before those added earlier. */
	fun addPageSelectedListenerAtFront(listener: (page: Int, fromSwipe: Boolean) -> Unit) {
		pageSelectedListeners.add(0, listener)
	}

	/**
	 * Called while a swipe moves with how far it has gone (0 to 1 of the view's size), the page it started from and
	 * the distance in pixels; once the flip settles, with 0, the page shown and 0.
	 */
	fun addFlipProgressListener(listener: (flipX: Float, offsetPageIndex: Int, offsetXPixels: Int) -> Unit) {
		flipProgressListeners.add(listener)
	}

	/** Like [addFlipProgressListener], but the listener is called before those added earlier. */
	fun addFlipProgressListenerAtFront(listener: (flipX: Float, offsetPageIndex: Int, offsetXPixels: Int) -> Unit) {
		flipProgressListeners.add(0, listener)
	}
}
