/*
 * A ViewPager that can run programmatic page changes at a chosen duration on an ease-out curve,
 * lock input during them, and report completion once. scrollToPage stores the duration and
 * disables touch, and the CarouselScroller installed by reflection applies that duration to every
 * scroll it starts. When the pager goes idle, the listener resets the duration to the -1 sentinel,
 * turns touch back on and runs the pending callback. A separate scrollEnabled flag blocks only
 * swipe gestures, and setActive forwards the active state to the adapter's selected page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import app.storage.AppStore
import flipboard.flip.setActiveRecursive
import flipboard.gui.board.HomeCarouselAdapter

class HomeCarouselViewPager : ViewPager, AppStore {
    /**
     * Cubic ease-out (x−1)³+1: an input of 0 gives 0, 0.5 gives 0.875, and 1 gives 1.
     */
    private val interpolator: Interpolator
    /**
     * -1 means keep whatever duration the ViewPager itself asks for.
     */
    private var scrollDuration: Int = 0
    private var scrollCallback: (() -> Unit)? = null
    /**
     * Blocks all touch dispatch, children included. scrollEnabled only stops the pager from
     * intercepting and handling gestures.
     */
    private var touchEnabled: Boolean = false
    private var scrollEnabled: Boolean = false
    var active: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        // eases out towards the end of the scroll
        interpolator = Interpolator { input ->
            val t = input - 1f
            t * t * t + 1f
        }
        scrollDuration = -1
        touchEnabled = true
        scrollEnabled = true

        // Set a scroller on the view pager for controlling the scrolling speed
        try {
            // If the field lookup or assignment fails, the exception is swallowed and the default
            // scroller stays. Custom durations and easing are then ignored, but the idle callback
            // still fires.
            val scroller = ViewPager::class.java.getDeclaredField("k")// "mScroller"
            scroller.isAccessible = true
            scroller.set(this, CarouselScroller(context, interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {

        }

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchEnabled = true
                    // The callback is cleared before it runs, so one that starts a new
                    // scrollToPage installs a fresh callback that is not wiped afterwards.
                    val scrollCallback = scrollCallback
                    this@HomeCarouselViewPager.scrollCallback = null
                    scrollCallback?.invoke()
                }
            }
        })
    }

    fun scrollToPage(position: Int, scrollDurationMillis: Int, initialDelayMillis: Long = 0, onScrollCompleteCallback: (() -> Unit)? = null) {
        // Already on the page: no scroll happens, so no idle event would come, and the callback
        // runs at once with touch left unchanged.
        if (currentItem == position) {
            onScrollCompleteCallback?.invoke()
            return
        }
        scrollDuration = scrollDurationMillis
        touchEnabled = false
        // A still-pending callback from an earlier scroll is run now, before it is replaced, so
        // every caller's callback runs exactly once. Each is detached before it runs, and one that
        // a run installs by starting a scroll of its own is run in turn.
        while (scrollCallback != null) scrollCallback.also { scrollCallback = null }?.invoke()
        scrollCallback = onScrollCompleteCallback
        // Touch stays disabled through the delay as well as the scroll.
        if (initialDelayMillis > 0) {
            postDelayed({ currentItem = position }, initialDelayMillis)
        } else {
            currentItem = position
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    /**
     * The last adapter position holds the board-creation view, which is toggled recursively; any
     * other position goes through its page controller. The argument is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        (adapter as? HomeCarouselAdapter)?.let {
            val selectedPosition = it.selectedPosition
            if (selectedPosition == it.lastPosition) {
                // update active state for board creation view
                setActiveRecursive(it.boardCreationView?.contentView, active)
            } else {
                it.getControllerAt(selectedPosition)?.setActive(active, true)
            }
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.scrollEnabled = scrollEnabled
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        /**
         * With a custom duration set, this also replaces the Scroller's default duration. For
         * example, scrollToPage(2, 600) makes the scroll take 600 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Replaces the duration the ViewPager computed from distance and velocity whenever a
            // custom one is pending.
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }
}
