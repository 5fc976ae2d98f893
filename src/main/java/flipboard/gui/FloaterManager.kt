/*
 * Keeps floating views, stacked over the first child of a frame layout, aligned with RecyclerView
 * items whose view holders implement UserStateRevision, matched through the floater index each
 * holder reports. Attach and detach callbacks only record an item's view and adapter position;
 * floaters move only when addFloater runs or the list scrolls vertically, which repositions every
 * entry. Expandable floaters stick at a collapse limit and report their collapse progress. A
 * dismiss animates a floater to its target and stops it from being expandable. Touches go both to
 * the floater under the finger and to the content view until a drag or cancel decides which one
 * keeps them.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources
import app.util.DisplayUtil
import app.util.inverseLerp
import flipboard.flip.setActiveRecursive
import kotlin.math.roundToInt

class FloaterManager(
        containerFrameLayout: FrameLayout,
        recyclerView: RecyclerView) {

    /**
     * position stays -1 until the item attaches, and such an entry is hidden. view is null while
     * the item is detached, so collapsedOffset keeps the last top that was seen.
     */
    private inner class FloaterEntry constructor(val floater: FloaterView<out View>) {
        var view: View? = null
        var position: Int = -1
        var expandable = true
        var visibleNow = false
        var offset = 0f
        var collapsedOffset: Int = 0

        // Items above or below the visible range push their floater off the screen.
        val targetOffset: Int
            get() = when {
                // Otherwise it returns collapsedOffset, the item's own top, so a visible floater
                // lines up with its item.
                position < layoutManager.findFirstVisibleItemPosition() ->
                    -DisplayUtil.getScreenHeight()
                position > layoutManager.findLastVisibleItemPosition() ->
                    DisplayUtil.getScreenHeight()
                else -> collapsedOffset
            }
    }

    private val container = containerFrameLayout
    private val context = container.context
    private val contentView = container.getChildAt(0)
    /**
     * It is read on first use rather than at construction, and a layout manager that is not a
     * LinearLayoutManager throws ClassCastException.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        recyclerView.layoutManager as LinearLayoutManager
    }
    private val elevation = context.resources.getDimension(AppResources.floaterElevation)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()

    var headerOffset = 0F
        private set
    private var floatersEnabled = false
    private var interceptingTouch = false
    private var touchDownY = 0

    private val floaters = mutableMapOf<Int, FloaterEntry>()

    /**
     * The animation ends with the floater's top at targetOffset, and offset falls linearly from
     * its start value to 0 over 300 ms. Because expandable is cleared, later repositions no longer
     * clamp this floater.
     */
    private val dismissListener = OnIndexChangedListener {
        floaters[it]?.let { entry ->
            val floater = entry.floater
            val view = floater.view
            val startOffset = entry.offset
            entry.expandable = false
            view.animate()
                    .setDuration(300)
                    .translationY((entry.targetOffset - view.top).toFloat())
                    .setUpdateListener { animator ->
                        entry.offset = startOffset * (1 - animator.animatedFraction)
                        floater.setCollapseProgress(entry.offset)
                    }
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            view.elevation = 0F
                            // For example, with height 200 and headerOffset 0, any translation of
                            // -200 or less means the floater sits wholly above the top, so it is
                            // deactivated and hidden.
                            if (view.translationY <= -view.height + headerOffset) {
                                setActiveRecursive(view, false)
                                view.visibility = View.INVISIBLE
                            }
                            onSettled()
                        }
                    })
                    .start()
        }
    }

    /**
     * Runs after each dismiss animation finishes.
     */
    var onSettled: () -> Unit = {}

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    floaters.forEach { (_, entry) ->
                        entry.repositionFloater()
                    }
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                val holder = recyclerView.getChildViewHolder(view)
                if (holder is UserStateRevision) {
                    val position = holder.floaterIndex()
                    floaters[position]?.view = null
                }
            }

            override fun onChildViewAttachedToWindow(view: View) {
                val holder = recyclerView.getChildViewHolder(view)
                if (holder is UserStateRevision) {
                    val position = holder.floaterIndex()
                    floaters[position]?.let { entry ->
                        entry.view = holder.itemView
                        entry.position = holder.adapterPosition
                    }
                }
            }
        })
    }

    // Moves the floater along with its item; an expandable floater stops at the collapse point
    // and reports how far it has collapsed.
    private fun FloaterEntry.repositionFloater() {
        val view = floater.view
        val position = position
        this.view?.let { collapsedOffset = it.top }
        // An expandable floater stays shown after its item scrolls off the top, so it can stick at
        // the limit. Any floater whose item is below the visible range is hidden.
        if (position != -1 &&
                position <= layoutManager.findLastVisibleItemPosition() &&
                (position >= layoutManager.findFirstVisibleItemPosition() || expandable)) {
            val collapseDistance = headerOffset - floater.collapseDistance
            val offScreenY = (targetOffset - view.top).toFloat()
            // Example: with view.top 0, headerOffset 0 and floater.collapseDistance 100, the limit
            // is -100. An item top of -40 gives -40, and an item top of -250 is clamped to -100.
            view.translationY = if (expandable) offScreenY.coerceAtLeast(collapseDistance) else offScreenY
            if (expandable) {
                // Translations below the header are capped at headerOffset first, so they report
                // the same progress as one resting at headerOffset.
                offset = inverseLerp(view.translationY.coerceAtMost(headerOffset),
                        headerOffset, collapseDistance)
                floater.setCollapseProgress(offset)
            }
            // Only a floater pinned exactly at the limit is raised, so it casts a shadow over the
            // content.
            view.elevation = if (!expandable || view.translationY != collapseDistance) 0F else elevation
            setActiveRecursive(view, floatersEnabled)
            visibleNow = true
            view.visibility = View.VISIBLE
        } else {
            setActiveRecursive(view, false)
            visibleNow = false
            view.visibility = View.INVISIBLE
        }
    }

    fun addFloater(floater: FloaterView<out View>, index: Int) {
        val entry = FloaterEntry(floater)
        floaters[index] = entry
        container.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        // The new entry has position -1, so this call hides the floater until its item attaches
        // and the list scrolls.
        entry.repositionFloater()
    }

    // Feeds touches to the floater under the finger as well as to the content; once the finger
    // moves past the touch slop the floater is cancelled and the content keeps the gesture.
    fun dispatchTouch(ev: MotionEvent): Boolean {
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()

        val entry = floaters.entries.firstOrNull { isPointInView(it.value.floater.view, x, y) }
        val view = entry?.value?.floater?.view

        // Each event is passed to the floater before the content view; dispatchToView restores the
        // coordinates so the same event can be reused.
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                interceptingTouch = view != null
                if (interceptingTouch) {
                    touchDownY = y
                    view?.dispatchToView(ev)
                }
                contentView.dispatchToView(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: with a slop of 8 and a press at y 100, a move to 105 keeps both views
                // receiving events, while a move to 108 cancels the floater.
                if (interceptingTouch && Math.abs(y - touchDownY) >= touchSlop) {
                    interceptingTouch = false
                    view?.sendCancel(ev)
                }
                contentView.dispatchToView(ev)
            }
            MotionEvent.ACTION_UP ->
                if (interceptingTouch && isPointInView(view, x, y)) {
                    view?.dispatchToView(ev)
                    contentView.sendCancel(ev)
                    true
                } else {
                    contentView.dispatchToView(ev)
                }
            else -> contentView.dispatchToView(ev)
        }
    }

    fun setFloatersEnabled(enabled: Boolean) {
        // A floater is active only when floaters are enabled and it is currently shown; the flag
        // is kept for later repositions.
        floaters.values.forEach { entry ->
            setActiveRecursive(entry.floater.view, enabled && entry.visibleNow)
        }
        floatersEnabled = enabled
    }

    fun removeAllFloaters() {
        // Iterates over a copy because removeFloater removes entries from the live map.
        val currentFloaters = floaters.toMap()
        currentFloaters.entries.forEach {
            removeFloater(it.key)
        }
    }

    fun removeFloater(index: Int) {
        // An unknown index does nothing.
        floaters[index]?.let {
            val floater = it.floater
            floater.setOnFloaterDismissListener(null)
            val view = floater.view
            setActiveRecursive(view, false)
            container.removeView(view)
        }
        floaters.remove(index)
    }

    private fun View.sendCancel(event: MotionEvent) {
        // Works on a copy so the caller's event keeps its action, and recycles the copy
        // afterwards.
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    private fun View.dispatchToView(event: MotionEvent): Boolean {
        // x and y include translation, so the event moves into the view's local space and is
        // shifted back once dispatch returns.
        event.offsetLocation(-x, -y)
        return dispatchTouchEvent(event).also { event.offsetLocation(x, y) }
    }

    /**
     * getHitRect gives bounds in parent coordinates, including translation, and hidden floaters
     * never match.
     */
    private fun isPointInView(view: View?, x: Int, y: Int) =
            view != null && view.visibility == View.VISIBLE && view.getHitRect(hitRect).
                    run { hitRect.contains(x, y) }
}
