package flipboard.gui.section

import android.view.View

/**
 * Click listener that forwards each click, with its view, to the header's onOptionsClick.
 */
class OptionsClickListener(private val header: SectionContentGuideHeaderView) : View.OnClickListener {
    override fun onClick(v: View) {
        header.onOptionsClick(v)
    }
}
