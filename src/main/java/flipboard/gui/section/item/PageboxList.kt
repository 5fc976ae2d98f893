package flipboard.gui.section.item

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * A pagebox shown as a list: the group's title and description, then its items (sections to follow, mostly) in
 * rows of [columns]. Each cell's tag holds its item, so the click listener given opens it.
 */
open class PageboxList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxSectionItem {
    protected open val columns = 1
    private var pagebox: SidebarGroup? = null
    private var clickListener: OnClickListener? = null
    private val cells = mutableListOf<View>()

    init {
        orientation = VERTICAL
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        this.pagebox = pagebox
        removeAllViews()
        cells.clear()
        if (pagebox == null) return
        addView(TextView(context).apply {
            text = pagebox.title
            setTypeface(typeface, Typeface.BOLD)
        })
        pagebox.description?.let { description -> addView(TextView(context).apply { text = description }) }
        pagebox.items.orEmpty().chunked(columns).forEach { rowItems ->
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            rowItems.forEach { item ->
                val cell = TextView(context).apply {
                    text = item.title
                    tag = item
                    setPadding(8, 16, 8, 16)
                    setOnClickListener { view -> clickListener?.onClick(view) }
                }
                cells.add(cell)
                row.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row)
        }
    }

    /** A pagebox is filled from its group (see [setPagebox]), not from a feed item. */
    override fun bindItem(section: Section?, item: FeedItem?) {}

    override fun getItem(): FeedItem? = null

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        clickListener = listener
    }

    override fun isInteractive(): Boolean = cells.isNotEmpty()

    override fun isItemVisible(position: Int): Boolean {
        val cell = cells.getOrNull(position) ?: return false
        return (cell.parent as? View)?.let { it.bottom <= height } ?: false
    }
}
