package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Shows one page of a [FlipPagerAdapter] at a time; a swipe along [orientation] of more than a
 * quarter of the view turns to the next or the previous page.
 */
class FlipView(context: Context) : FrameLayout(context) {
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
		currentItem?.let { adapter.destroyItem(this, pageIndex, it) }
		currentItem = null
		pageIndex = target
		if (adapter.count > 0) {
			val item = adapter.instantiateItem(this, target)
			currentItem = item
			adapter.setPrimaryItem(this, target, item)
		}
		adapter.finishUpdate(this)
	}

	/** The distance moved along the flip axis and across it since the touch went down. */
	private fun moved(ev: MotionEvent): Pair<Float, Float> =
		if (orientation == Orientation.HORIZONTAL) Pair(ev.x - downX, ev.y - downY) else Pair(ev.y - downY, ev.x - downX)

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
			downX = ev.x
			downY = ev.y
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
			MotionEvent.ACTION_UP -> {
				val along = moved(ev).first
				val size = if (orientation == Orientation.HORIZONTAL) width else height
				if (abs(along) > size / 4f) {
					// Swiping towards the start (left or up) turns to the next page.
					currentPageIndex = pageIndex + if (along < 0) 1 else -1
				}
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
}
