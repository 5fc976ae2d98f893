package flipboard.gui.board

import android.view.View

internal class SlidingTitleClickListener(private val titleLayout: SlidingTitleLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tabStrip = SlidingTitleLayout.getStripContainer(titleLayout)
        for (i in 0 until tabStrip.childCount) {
            // Matches by identity against the strip's children; clicks on the current tab are not
            // reselected.
            if (v === tabStrip.getChildAt(i)) {
                if (SlidingTitleLayout.getViewPager(titleLayout).currentItem != i) {
                    SlidingTitleLayout.getViewPager(titleLayout).currentItem = i
                }
                return
            }
        }
    }
}
