package flipboard.gui.section.item

/**
 * AutoScrollTask is a Runnable Class,
 * we use this class as a Runnable Argument in post method
 */
class AutoScrollTask internal constructor(private val pager: AutoScrollViewPager) : Runnable {
    override fun run() {
        // The index may go past the last real page for a moment; the loop listener maps it back
        // once scrolling has stopped.
        pager.currentIndex++
        pager.setCurrentItem(pager.currentIndex, true)
        // The task schedules itself again, so it keeps running until stopAutoScroll removes it.
        pager.postDelayed(this, 5000L)
    }
}
