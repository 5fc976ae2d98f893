/*
 * Shows the Today tab header: the title is a date header built from the context rather than from
 * the item, and only the description comes from the bound SectionHeaderItem.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.Section
import flipboard.util.FeedTextFormatter
import app.core.R
import app.util.setTextAndVisibility

/**
 * A ViewHolder for a section header in the Today tab.
 */
internal class TodayTabHeaderViewHolder(parent: ViewGroup) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.today_tab_header_layout, parent, false)) {

    private lateinit var sectionHeaderItem: SectionHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_today_tab_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.feed_header_today_tab_description)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Binding any other package item type throws ClassCastException.
        sectionHeaderItem = packageItem as SectionHeaderItem
        val context = itemView.context
        titleView.text = FeedTextFormatter.buildDateHeader(context)
        descriptionView.setTextAndVisibility(sectionHeaderItem.description)
    }
}
