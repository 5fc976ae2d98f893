/*
 * Binds one recycler row by rebuilding its container: one inflated text row per magazine, titled
 * with the magazine's title. Each row's click opens that magazine through SectionLauncher, with
 * the social-card origin and the ids of the current section and item.
 */
package flipboard.gui.comments.viewholder

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Row listing the magazines the item was flipped into; a click on one opens that magazine.
 */
class RelatedMagazinesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val container: LinearLayout by bindView(R.id.related_magazines_container)

    fun bind(magazines: List<Magazine>, section: Section, item: FeedItem) {
        // The holder is recycled, so rows from the previous bind are cleared first, or they would
        // pile up. An empty list leaves the container empty.
        container.removeAllViews()
        val inflater = LayoutInflater.from(itemView.context)
        magazines.forEach { magazine ->
            val row = inflater.inflate(R.layout.related_magazine_item, container, false) as TextView
            row.text = magazine.title
            row.setOnClickListener {
                // The section and item captured here are the ones given to this bind, not to any
                // later bind.
                SectionLauncher.fromSectionId(magazine.remoteid, magazine.title, magazine.description, magazine.service, magazine.imageURL, null, section)
                        .openSectionWithTitle(it.context, UsageEvent.NAV_FROM_SOCIAL_CARD, section.remoteId, item.id)
            }
            container.addView(row)
        }
    }
}
