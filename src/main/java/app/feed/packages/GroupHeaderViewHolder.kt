/*
 * Inflates the group header layout and fills it from a GroupHeaderItem on each bind: the title,
 * either a default string or the item's one-line description, and an opt-out control. The opt-out
 * click listener is attached once in init and reads the item stored by the latest bind, so it acts
 * on whichever item is currently bound.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.Section
import app.core.R
import app.util.setTextAndVisibility

/**
 * [FeedItemViewHolder] for group section header.
 */
internal class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {

    /**
     * Set by every bind; a tap on the opt-out view before the first bind would throw, because this
     * property is still uninitialized.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)

    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)

    /**
     * Opt-out button, shown when the group has a title and an opt-out section link
     */
    private val optOutView = itemView.findViewById<View>(R.id.package_group_header_opt_out)

    init {
        optOutView.setOnClickListener { actionHandler.optOut(groupHeaderItem.franchiseItem) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Binding any other package item type throws ClassCastException here.
        val groupHeaderItem = packageItem as GroupHeaderItem
        this.groupHeaderItem = groupHeaderItem
        titleView.text = groupHeaderItem.title
        // When the default-description flag is set, it wins over any description the franchise
        // item carries.
        val descriptionText = if (groupHeaderItem.usesDefaultDescription) itemView.context.getString(R.string.default_group_description) else groupHeaderItem.description
        subtitleView.setTextAndVisibility(descriptionText)
        val showsOptOutView = groupHeaderItem.title != null && packageItem.franchiseItem.legacyItem.getOptOutSectionLink() != null
        optOutView.visibility = if (showsOptOutView) View.VISIBLE else View.GONE
    }
}
