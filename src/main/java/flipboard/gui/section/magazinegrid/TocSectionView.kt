/*
 * Shows a list of TocSections as a vertical grid of magazine tiles and reports taps through
 * onClickSection. The constructor sizes the grid from the available width. setSections replaces
 * the backing list and refreshes the adapter. Each view holder binds one wrapped section, with a
 * placeholder colour chosen by its position.
 */
package flipboard.gui.section.magazinegrid

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.ResIds
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

class TocSectionView(context: Context, private val onClickSection: (TocSection) -> Unit) {
    val recyclerView = RecyclerView(context)
    private val adapter = SectionAdapter()
    private val items = mutableListOf<SectionWrapper>()

    init {
        // Tablets use the fixed content width instead of the full display width.
        val screenWidth = if (FlipboardManager.instance.isTabletDevice) {
            context.resources.getDimensionPixelSize(ResIds.tabletContentWidth)
        } else {
            context.resources.displayMetrics.widthPixels
        }
        // Integer division rounds down. For example, a width of 1080 px with 300 px columns gives
        // 3 columns.
        val columnCount = screenWidth / context.resources.getDimensionPixelSize(ResIds.gridColumnWidth)
        recyclerView.layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, columnCount))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }
    fun setSections(tocSections: List<TocSection>) {
        items.clear()
        items.addAll(tocSections.map { SectionWrapper(it) })
        // A full refresh is used because the whole list is replaced.
        adapter.notifyDataSetChanged()
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (holder is SectionViewHolder) {
                // The only holder type created is SectionViewHolder, so this check always passes
                // for holders from this adapter.
                holder.bind(items[i], i)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return SectionViewHolder(parent)
        }

    }

    private inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        private val tileView: MagazineTileView
        private lateinit var item: SectionWrapper

        init {
            tileView = itemView as MagazineTileView
            // The listener reads item at click time, so it follows whichever section was last
            // bound. bind must run before any click, or the lateinit item is unset.
            tileView.setOnClickListener { onClickSection(item.tocSection) }
        }

        fun bind(item: SectionWrapper, i: Int) {
            this.item = item
            // The colour cycles by adapter position. For example, position 5 with four colours
            // picks index 1.
            val menuIconId = SectionMenu.tileColors[i % SectionMenu.tileColors.size]
            tileView.bindTocSection(item.tocSection, menuIconId)
        }
    }
}
