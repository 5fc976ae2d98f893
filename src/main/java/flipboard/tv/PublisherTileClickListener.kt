/*
 * Passes a tap on the publisher tile at index to the event handler with the link bound at that
 * index, and ignores tiles that have no link.
 */
package flipboard.tv

import android.view.View

internal class PublisherTileClickListener(private val index: Int,
                                          private val holder: PublisherGridRowViewHolder,
                                          private val eventHandler: TvHomeView.EventHandler
) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.sectionLinks.getOrNull(index)?.also(eventHandler::onSectionLinkClicked)
    }
}
