/*
 * Once a scroll settles, moves the pager without animation from a padding page to the real page
 * that shows the same section, and records the page it ends on as the pager's currentIndex.
 */
package flipboard.gui.section.item

import androidx.viewpager.widget.ViewPager

/**
 * Keeps the AutoScrollViewPager looping by jumping from the padding pages back to the real ones.
 */
class LoopPageChangeListener internal constructor(private val pager: AutoScrollViewPager) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(i: Int, v: Float, i2: Int) {

    }

    override fun onPageSelected(i: Int) {

    }

    override fun onPageScrollStateChanged(i: Int) {
        if (i == ViewPager.SCROLL_STATE_IDLE) {
            // With 3 sections realItemCount is 5, so pageCount is 3: page 0 jumps to 3, and page 4
            // jumps to 1.
            val pageCount = pager.realItemCount - 2
            var next = pager.currentItem
            if (next == 0) {
                next = pageCount
                pager.setCurrentItem(next, false)
            } else if (next > pageCount) {
                next = 1
                pager.setCurrentItem(next, false)
            }
            pager.currentIndex = next
        }
    }
}
