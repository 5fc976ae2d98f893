/*
 * Shows a list of storyboard sections in a two-column RecyclerView grid built in code. setItems
 * replaces the shared list and refreshes the adapter, which reads that list by position. Each tile
 * holder binds a cover and a title and sends taps to the callback passed in. getContentView hands
 * the grid to the caller to place in its layout.
 */
package flipboard.gui.section.magazinegrid

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TocSection
import flipboard.util.ImageManager

/**
 * The profile's list of the user's storyboards: a two-column grid of tiles (cover and title); a
 * tap on a tile hands its section to [onStoryboardClick].
 */
class StoryboardSection(private val context: Context, private val onStoryboardClick: (TocSection) -> Unit) {
    /**
     * Backing list read by the adapter. It is only changed in setItems, and each change is
     * followed by a full refresh.
     */
    private val items = ArrayList<TocSection>()
    private val adapter = StoryboardAdapter()
    private val recyclerView = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, 2)
        adapter = this@StoryboardSection.adapter
    }

    fun getContentView(): View = recyclerView

    /** Replaces the storyboards shown. */
    fun setItems(storyboards: List<TocSection>) {
        items.clear()
        items.addAll(storyboards)
        // A full refresh, since the new list may differ in length and order from the old one.
        adapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    private inner class StoryboardAdapter : RecyclerView.Adapter<TileHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileHolder(parent.context)

        override fun onBindViewHolder(holder: TileHolder, position: Int) = holder.bind(items[position])

        override fun getItemCount() = items.size
    }

    private inner class TileHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        /**
         * 8 dp in pixels. At density 2.0 this is 16 px.
         */
        private val padding = (8 * context.resources.displayMetrics.density).toInt()
        private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        private val titleView = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = 2
        }

        init {
            (itemView as LinearLayout).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The cover spans the tile's width and is 120 dp high, which is 240 px at density
                // 2.0.
                addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (120 * context.resources.displayMetrics.density).toInt()))
                addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }

        fun bind(storyboard: TocSection) {
            titleView.text = storyboard.title
            // Cleared before loading so a recycled tile does not keep the previous storyboard's
            // cover. The tile stays blank when there is no image URL.
            imageView.setImageDrawable(null)
            val imageUrl = storyboard.imageUrl
            if (imageUrl != null) {
                ImageManager.createBuilder(imageView.context).load(imageUrl).loadIntoImageView(imageView)
            }
            // The listener is set again on each bind, so a recycled tile opens the storyboard now
            // bound to it.
            itemView.setOnClickListener { onStoryboardClick(storyboard) }
        }
    }
}
