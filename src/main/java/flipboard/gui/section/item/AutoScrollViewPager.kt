/*
 * Shows a list of config sections in a ViewPager that pages forward on its own and wraps around.
 * setCardSections pads the list with a copy of the last section in front and the first at the end,
 * so pages 1 to n are the real ones, and currentIndex starts at 1, the first real page.
 * startAutoScroll posts an AutoScrollTask, which advances currentIndex and reposts itself, while
 * LoopPageChangeListener jumps from a padding page back to its real twin once scrolling settles.
 * Touches and detaching cancel the pending task; lifting the finger and attaching to a window
 * restart it.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.ConfigSectionPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLog

/**
 * ViewPager that loops over its pages and scrolls through them automatically.
 */
class AutoScrollViewPager(context: Context) : ViewPager(context) {
    /**
     * Holds the adapter's page count with the padding pages included, so 3 sections give 5; it
     * stays zero until setCardSections runs, which keeps startAutoScroll from posting anything
     * before then.
     */
    internal var realItemCount = 0
    internal var currentIndex = 1
    private val autoScrollRunnable: Runnable

    init {
        autoScrollRunnable = AutoScrollTask(this)
        addOnPageChangeListener(LoopPageChangeListener(this))
        // swap the pager's scroller for one with a three times longer scroll duration
        try {
            // Both fields are read by reflection; if either lookup or access fails, the error is
            // only logged and the pager keeps its own scroller with the normal duration.
            val scrollerField = ViewPager::class.java.getDeclaredField("k")
            scrollerField.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("o0")
            interpolatorField.isAccessible = true
            // The interpolator is read from a static field, hence get(null).
            val scroller = DurationScaledScroller(context, interpolatorField.get(null) as Interpolator)
            scroller.setDurationScale(3.0)
            scrollerField.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            FlipLog.main.debugThrowable(e)
        } catch (e: IllegalAccessException) {
            FlipLog.main.debugThrowable(e)
        }

    }

    fun startAutoScroll(delayTime: Long) {
        // Removing any pending task first keeps at most one AutoScrollTask queued, since the task
        // reposts itself each time it runs.
        stopAutoScroll()
        if (realItemCount > 0) {
            val pageIndex = currentIndex
            setCurrentItem(pageIndex)
            postDelayed(autoScrollRunnable, delayTime)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Lifting the finger resumes auto scrolling after five seconds, rather than the two
            // seconds used on attach.
            MotionEvent.ACTION_UP -> startAutoScroll(5000L)
            else -> {
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Set the Loop Page Items
     *
     * @param cardSections the sections to show, padded with the last one in front and the first one at the end
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        // Needs at least one section, since an empty list makes cardSections[cardSections.size -
        // 1] throw. With sections A, B, C the pages become C, A, B, C, A.
        val sections = ArrayList<ConfigSection>()
        sections.add(cardSections[cardSections.size - 1])
        sections.addAll(cardSections)
        sections.add(cardSections[0])
        val adapter = ConfigSectionPagerAdapter(context, sections)
        setAdapter(adapter)
        realItemCount = adapter.count
    }

    private class DurationScaledScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var durationScale = 1.0

        fun setDurationScale(scale: Double) {
            this.durationScale = scale
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Example: a 200 ms scroll with scale 3.0 runs for 600 ms.
            super.startScroll(startX, startY, dx, dy, (duration * durationScale).toInt())
        }
    }
}
