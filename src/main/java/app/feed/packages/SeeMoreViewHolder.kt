/*
 * Shows a see-more row for a franchise package. bind stores the franchise item, and a tap anywhere
 * on the row opens its section link through the action handler.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section
import flipboard.util.capitalizeWords

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_see_more, parent, false)) {

    private val seeMoreTextView = itemView.findViewById<TextView>(R.id.package_see_more_text)
    private lateinit var franchiseItem: FranchiseItem<FeedItem>

    init {
        // Reads franchiseItem at tap time. A franchise without a section link makes the tap do
        // nothing.
        itemView.setOnClickListener { franchiseItem.sectionLink?.let { actionHandler.onLinkClicked(it) } }
        seeMoreTextView.text = seeMoreTextView.text.capitalizeWords()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        franchiseItem = (packageItem as SeeMoreItem).franchiseItem
    }
}
