package flipboard.gui.section.item

import android.view.View

/**
 * Lets a child media view pass its taps to the whole item view.
 */
internal class ItemClickForwarder(private val sectionItemView: SectionItemView) : View.OnClickListener {
    override fun onClick(v: View?) {
        sectionItemView.performClick()
    }
}
