/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout and tracks which item views are on screen,
 * switching each one active or inactive through setActiveRecursive and reporting a visible
 * percentage for header holders. setUpObservers must run after the layout manager and adapter are
 * set; it routes adapter changes, global layouts, vertical scrolls and child attaches into
 * updateVisibleViews. setActive stores the page's active flag, recomputes visibility and turns
 * floaters on or off in the FloaterManager, which also receives every touch event. The set of
 * active holders is shared state, changed only after a UI-thread assertion.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.storage.AdSessionListener as Activatable
import flipboard.flip.setActiveRecursive
import flipboard.util.FlipUtil

/**
 * A wrapper around a [SwipeRefreshLayout] and the [RecyclerView] it contains.
 */
class ActivePageRecyclerViewWrapper(context: Context)
    : FrameLayout(context), Activatable {

    val swipeRefreshLayout: SwipeRefreshLayout
    val recyclerView: RecyclerView
    /**
     * Cast on first use, which happens when visibleViewsRange is read; a layout manager that is
     * not a LinearLayoutManager fails here with a ClassCastException.
     */
    private val layoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }
    private var active = false
    var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null
    /**
     * Last percent sent to onHeaderViewVisibilityChange; only ActiveViewHolder instances update
     * it, so the callback fires only when that value changes.
     */
    private var lastVisiblePercent = 0
    /**
     * Holders currently marked active; checking membership makes notifyViewVisible and
     * hideViewHolder run setActiveRecursive once per transition, not on every pass.
     */
    private val activeViewHolders: MutableSet<RecyclerView.ViewHolder> = mutableSetOf()

    val floatingViewCoordinator: FloaterManager

    init {
        // The SwipeRefreshLayout is added to this frame and the RecyclerView becomes its only
        // child, so pull-to-refresh wraps the list.
        swipeRefreshLayout = SwipeRefreshLayout(getContext()).also(::addView)
        recyclerView = RecyclerView(getContext())
            .apply { setId(R.id.swipe) }
            .also(swipeRefreshLayout::addView)
        floatingViewCoordinator = FloaterManager(this, recyclerView)
    }

    /**
     * Marker interface: only holders implementing it drive the visibility-percent callback.
     */
    interface ActiveViewHolder

    private fun updateVisiblePercent(viewHolder: RecyclerView.ViewHolder, percent: Int) {
        if (viewHolder is ActiveViewHolder && lastVisiblePercent != percent) {
            lastVisiblePercent = percent
            onHeaderViewVisibilityChange?.invoke(percent)
        }
    }

    /**
     * Either position may be NO_POSITION when nothing is laid out, which updateVisibleViews checks
     * before looping.
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            return Pair(firstVisibleItemPosition, lastVisibleItemPosition)
        }

    private fun hideViewHolder(viewHolder: RecyclerView.ViewHolder) {
        FlipUtil.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (viewHolder in activeViewHolders) {
            setActiveRecursive(viewHolder.itemView, false)
            activeViewHolders.remove(viewHolder)
        }
    }

    /**
     * With fromKnownScrollAction false every visible holder is deactivated and reported at 0; with
     * true, holders are only touched while active, and their visible share decides activation.
     */
    private fun updateVisibleViews(fromKnownScrollAction: Boolean) {
        val (firstVisiblePosition, lastVisiblePosition) = visibleViewsRange
        if (firstVisiblePosition != RecyclerView.NO_POSITION && lastVisiblePosition != RecyclerView.NO_POSITION &&
            firstVisiblePosition <= lastVisiblePosition) {
            for (i in firstVisiblePosition..lastVisiblePosition) {
                layoutManager
                    .findViewByPosition(i)
                    ?.let { view ->
                        val viewHolderToUpdate = recyclerView.getChildViewHolder(view)
                        if (!fromKnownScrollAction) {
                            hideViewHolder(viewHolderToUpdate)
                            updateVisiblePercent(viewHolderToUpdate, 0)
                        } else if (active) {
                            val r = Rect()
                            view.getLocalVisibleRect(r)
                            // Example: height 200, local visible rect top 50 bottom 200 gives
                            // topVisible, so percent is 100 * 150 / 200 = 75; top 0 bottom 120
                            // gives bottomVisible and 60; top 0 bottom 200 matches neither and
                            // falls to fullyVisible, 100.
                            val topVisible = r.top > 0 && r.top < view.height
                            val bottomVisible = r.bottom >= 1 &&
                                    r.bottom <= view.height - 1
                            val fullyVisible = r.top == 0 && r.bottom == view.height

                            val percentVisible = when {
                                topVisible || bottomVisible -> 100 * r.height() / view.height
                                fullyVisible -> 100
                                else -> 0
                            }
                            if (percentVisible > 0) {
                                notifyViewVisible(viewHolderToUpdate)
                                updateVisiblePercent(viewHolderToUpdate, percentVisible)
                            } else {
                                hideViewHolder(viewHolderToUpdate)
                                updateVisiblePercent(viewHolderToUpdate, 0)
                            }
                        }
                    }
            }
        }
    }

    private fun notifyViewVisible(viewHolder: RecyclerView.ViewHolder) {
        FlipUtil.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (viewHolder !in activeViewHolders) {
            setActiveRecursive(viewHolder.itemView, true)
            activeViewHolders += viewHolder
        }
    }

    /**
     * Every touch goes to the floater manager, whose result is returned as this view's dispatch
     * result.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        floatingViewCoordinator.dispatchTouch(ev)

    /**
     * Passing the flag as fromKnownScrollAction means deactivating hides every visible holder,
     * while activating measures them and may reactivate them.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        updateVisibleViews(active)
        floatingViewCoordinator.setFloatersEnabled(active)
        return active
    }

    fun setUpObservers() {
        recyclerView.run {
            // Throws IllegalStateException when the layout manager or adapter is missing, since
            // the observers below read both.
            if (getLayoutManager() == null || adapter == null) {
                throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
            }
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateVisibleViews(false)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    // Only changes starting at or before the last visible position can touch
                    // on-screen items; with nothing laid out that position is NO_POSITION (-1), so
                    // no non-negative start passes.
                    if (positionStart <= visibleViewsRange.second)
                        updateVisibleViews(false)
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (positionStart <= visibleViewsRange.second)
                        updateVisibleViews(false)
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (positionStart <= visibleViewsRange.second)
                        updateVisibleViews(false)
                }
            })

            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    updateVisibleViews(true)
                }
            })

            addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // Horizontal-only scrolls leave vertical visibility unchanged and skip the
                    // recount.
                    if (dy != 0) {
                        updateVisibleViews(true)
                    }
                }
            })

            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // A newly attached child is reset to inactive and 0 percent; the next global
                    // layout or scroll pass reactivates it if it is visible.
                    val viewHolderToBeAttached = recyclerView.getChildViewHolder(view)
                    hideViewHolder(viewHolderToBeAttached)
                    updateVisiblePercent(viewHolderToBeAttached, 0)
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                    // Leave this function empty
                }
            })
        }
    }

}
