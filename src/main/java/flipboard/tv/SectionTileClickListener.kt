/*
 * Reports a tap on the section tile at index with the link bound there; taps past the end of the
 * list are ignored.
 */
package flipboard.tv

import android.view.View

internal class SectionTileClickListener(private val index: Int,
                                        private val holder: SectionGridRowViewHolder,
                                        private val eventHandler: TvHomeView.EventHandler
) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.sectionLinks.getOrNull(index)?.also(eventHandler::onSectionLinkClicked)
    }
}
