/*
 * Keeps the sliding title strip in step with the pager. Scroll offsets move the strip
 * continuously, and a selection snaps it to the page only when no drag or settle is in progress.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

class SlidingTitlePageListener(private val titleLayout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
    private var scrollState = ViewPager.SCROLL_STATE_IDLE

    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val tabCount = titleLayout.stripContainer.childCount
        // Out-of-range positions and an empty strip are ignored.
        if (tabCount != 0 && position >= 0 && position < tabCount) {
            titleLayout.updateTitleStrip(position, positionOffset)
        }
    }

    override fun onPageSelected(position: Int) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            titleLayout.updateTitleStrip(position, 0f)
        }
    }
}
