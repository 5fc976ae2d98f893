/*
 * Forwards long clicks on a child view to the owning SectionItemView.
 */
package flipboard.gui.section.item

import android.view.View

internal class ItemLongClickForwarder(private val sectionItemView: SectionItemView) : View.OnLongClickListener {
    override fun onLongClick(v: View?) = sectionItemView.performLongClick()
}
