/*
 * Shows an activity entry as a header line built from the item's author name and title, above a
 * child item view. The child binds to the item the activity refers to. setChildView must run
 * before bindItem for that item to reach the child. Clicks, interactivity and visibility checks go
 * to the child, so with no child they do nothing or report false.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity (someone liked, shared or flipped an item): a line telling who did what, above the view of the item
 * it is about, which [setChildView] gives.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), SectionItem {
    private var feedItem: FeedItem? = null
    private var childView: SectionItem? = null
    private val headerView: TextView by lazy { findViewById(R.id.activity_item_header) }
    private val childContainer: FrameLayout by lazy { findViewById(R.id.activity_item_child) }

    fun setChildView(child: SectionItem) {
        childView = child
        // Drops the old child first, then detaches the new one from any former parent, because a
        // view that still has a parent cannot be added again.
        childContainer.removeAllViews()
        (child.view.parent as? ViewGroup)?.removeView(child.view)
        childContainer.addView(child.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        // Nulls are dropped: author "Ann" with a null title gives "Ann". If both are null the
        // header is empty and the line is hidden.
        val header = listOfNotNull(item.authorDisplayName, item.title).joinToString(" ")
        headerView.text = header
        headerView.visibility = if (header.isEmpty()) View.GONE else View.VISIBLE
        // Only the referred item reaches the child. With no refersTo, the child keeps whatever it
        // showed before.
        item.refersTo?.let { childView?.bindItem(section, it) }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        childView?.setClickListener(position, listener)
    }

    override fun isInteractive(): Boolean = childView?.isInteractive() == true

    override fun isItemVisible(position: Int): Boolean = childView?.isItemVisible(position) == true
}
