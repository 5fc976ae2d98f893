/*
 * Displays up to three section tiles, each with an image and a title, from a SectionGridRowItem.
 * Unlike the publisher grid, the tile, image and title views are found by separate ids on the
 * whole row, not inside each tile. The three lists must therefore stay index-aligned. Each tile
 * gets a SectionTileClickListener in init, and the listener reads sectionLinks at click time.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import flipboard.gui.FLMediaView
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager

internal class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.EventHandler
) : ContentViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.home_section_grid_row, parent, false)) {

    private val tileViews: List<View>
    private val tileImages: List<FLMediaView>
    private val tileTitles: List<TextView>
    /**
     * Replaced on every bind and read by the tile listeners; reading it before the first bind
     * throws.
     */
    internal lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tileViews = listOf(itemView.findViewById(IdRes.home_section_grid_row_tile_1),
                itemView.findViewById(IdRes.home_section_grid_row_tile_2),
                itemView.findViewById(IdRes.home_section_grid_row_tile_3))

        tileImages = listOf(itemView.findViewById(IdRes.home_section_grid_row_image_1),
                itemView.findViewById(IdRes.home_section_grid_row_image_2),
                itemView.findViewById(IdRes.home_section_grid_row_image_3))

        tileTitles = listOf(itemView.findViewById(IdRes.home_section_grid_row_title_1),
                itemView.findViewById(IdRes.home_section_grid_row_title_2),
                itemView.findViewById(IdRes.home_section_grid_row_title_3))

        tileViews.forEachIndexed { idx, view ->
            view.setOnClickListener(SectionTileClickListener(idx, this, eventHandler))
        }
    }

    override fun bind(item: ContentItem) {
        sectionLinks = (item as SectionGridRowItem).sectionLinks
        // Only indices 0 to 2 are shown. A missing link sets its tile GONE, which frees its space,
        // unlike INVISIBLE: a row with one link collapses tiles 2 and 3.
        for (index in 0..2) {
            sectionLinks.getOrNull(index)?.let { sectionLink ->
                tileViews[index].visibility = View.VISIBLE
                val context = itemView.context
                ImageManager.createBuilder(context)
                        .load(sectionLink.image)
                        .into(tileImages[index])
                tileTitles[index].text = sectionLink.title
            } ?: run {
                tileViews[index].visibility = View.GONE
            }
        }
    }
}
