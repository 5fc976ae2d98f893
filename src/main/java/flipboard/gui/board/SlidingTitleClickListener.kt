/*
 * Switches the pager to the tab whose strip child was clicked, matched by identity. Clicks on
 * other views are ignored, and clicking the current tab does nothing.
 */
package flipboard.gui.board

import android.view.View

internal class SlidingTitleClickListener(private val titleLayout: SlidingTitleLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tabStrip = titleLayout.stripContainer
        for (i in 0 until tabStrip.childCount) {
            if (v === tabStrip.getChildAt(i)) {
                if (titleLayout.viewPager.currentItem != i) {
                    titleLayout.viewPager.currentItem = i
                }
                return
            }
        }
    }
}
