/*
 * Displays up to four publisher tiles, each with an image and a title, from a
 * PublisherGridRowItem. init finds the four tile containers and their child views, then attaches a
 * PublisherTileClickListener for each tile index. bind stores sectionLinks, which those listeners
 * read at click time to find the tapped link.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager

class PublisherGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.EventHandler
) : ContentViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.home_publisher_grid_row, parent, false)) {

    private val tileViews: List<View>
    private val tileImages: List<ImageView>
    private val tileTitles: List<TextView>

    init {
        tileViews = listOf(itemView.findViewById(IdRes.home_publisher_grid_row_tile_1),
                itemView.findViewById(IdRes.home_publisher_grid_row_tile_2),
                itemView.findViewById(IdRes.home_publisher_grid_row_tile_3),
                itemView.findViewById(IdRes.home_publisher_grid_row_tile_4))

        // Each tile container must hold the same image and title ids; each lookup is scoped to its
        // own tile.
        tileImages = tileViews.map { it.findViewById<ImageView>(IdRes.home_publisher_grid_row_tile_image) }
        tileTitles = tileViews.map { it.findViewById<TextView>(IdRes.home_publisher_grid_row_tile_title) }

        tileViews.forEachIndexed { idx, view ->
            view.setOnClickListener(PublisherTileClickListener(idx, this, eventHandler))
        }
    }

    /**
     * Internal so that PublisherTileClickListener can read it; reading it before the first bind
     * throws.
     */
    internal lateinit var sectionLinks: List<ValidSectionLink>

    override fun bind(item: ContentItem) {
        item as PublisherGridRowItem
        sectionLinks = item.sectionLinks
        // Links past index 3 are ignored. Missing indices are set INVISIBLE, so they keep their
        // space: a row with two links still reserves room for tiles 3 and 4.
        for (index in 0..3) {
            val sectionLink = sectionLinks.getOrNull(index)
            if (sectionLink != null) {
                tileViews[index].visibility = View.VISIBLE
                val context = itemView.context
                ImageManager.createBuilder(context)
                        .load(sectionLink.image)
                        .intoImageView(tileImages[index])
                tileTitles[index].text = sectionLink.title
            } else {
                tileViews[index].visibility = View.INVISIBLE
            }
        }
    }
}
