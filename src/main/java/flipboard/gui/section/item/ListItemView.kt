package flipboard.gui.section.item

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A "list" item: its title above the titles of the items it gathers (the items that refer to it), one a row. A
 * row's tag holds its item, so the click listener given for the rows can open it.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), SectionItem {
    private var feedItem: FeedItem? = null
    private var rowClickListener: OnClickListener? = null
    private val rows = mutableListOf<TextView>()

    init {
        orientation = VERTICAL
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        removeAllViews()
        rows.clear()
        addView(TextView(context).apply {
            text = item.title
            setTypeface(typeface, Typeface.BOLD)
        })
        item.referredByItems.orEmpty().forEach { child ->
            val row = TextView(context).apply {
                text = child.title
                tag = child
                setPadding(0, paddingTop + 8, 0, 8)
                setOnClickListener { view -> rowClickListener?.onClick(view) }
            }
            rows.add(row)
            addView(row)
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        rowClickListener = listener
    }

    override fun isInteractive(): Boolean = rows.isNotEmpty()

    /** Whether row [position] is laid out within the view's height. */
    override fun isItemVisible(position: Int): Boolean {
        val row = rows.getOrNull(position) ?: return false
        return row.bottom <= height
    }
}
