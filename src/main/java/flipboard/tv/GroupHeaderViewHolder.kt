/*
 * Renders a group header row. It shows the title from a HeaderItem and a view-all control only
 * when the item has a link. Clicking that control passes the link to the event handler.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.view.View
import app.AppResources.IdRes
import app.AppResources.LayoutRes

internal class GroupHeaderViewHolder(
        parent: ViewGroup,
        eventHandler: TvHomeView.EventHandler
) : ContentViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.home_group_header, parent, false)) {

    private val headerTitle: TextView

    private lateinit var groupHeaderItem: HeaderItem
    private val viewAllView: View

    init {
        headerTitle = itemView.findViewById(IdRes.home_group_header_title)
        viewAllView = itemView.findViewById<View>(IdRes.home_group_header_view_all)
        // Reads the currently bound item at click time; a null link makes the click do nothing.
        viewAllView.setOnClickListener { groupHeaderItem.link?.also { eventHandler.onSectionLinkClicked(it) } }
    }

    public override fun bind(item: ContentItem) {
        // Must be set before any click, because the listener reads this lateinit field.
        groupHeaderItem = item as HeaderItem
        headerTitle.text = groupHeaderItem.title
        viewAllView.visibility = if (groupHeaderItem.link !=
                null)
            View.VISIBLE
        else
            View.GONE
    }
}
