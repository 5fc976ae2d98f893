package flipboard.gui.firstrun

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import flipboard.model.FirstRunSection
import flipboard.util.ImageManager

/**
 * The first run's topic picker: a scrolling grid of tiles, two a row, one per offered section. A
 * tap toggles the tile's selection and then tells the click listener, which reads the tile's tag
 * (its [FirstRunSection]) and its selected state.
 */
class SelectCategoriesGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    private val grid = GridLayout(context).apply { columnCount = 2 }
    private val tileHeight = (120 * resources.displayMetrics.density).toInt()
    private val margin = (4 * resources.displayMetrics.density).toInt()

    init {
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The sections of the tiles that are selected now, in grid order. */
    val selectedSections: List<FirstRunSection>
        get() = (0 until grid.childCount).map { grid.getChildAt(it) }.filter { it.isSelected }.map { it.tag as FirstRunSection }

    /** Adds a tile for [section], selected when [selected]; [onTileClickListener] hears each tap after the toggle. */
    fun addSection(section: FirstRunSection, selected: Boolean, onTileClickListener: View.OnClickListener) {
        val tile = FrameLayout(context)
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        tile.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val title = TextView(context).apply {
            text = section.title
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        tile.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        tile.tag = section
        tile.contentDescription = section.title
        section.imageURL?.let { ImageManager.createBuilder(context).load(it).into(image) }
        setTileSelected(tile, selected)
        tile.setOnClickListener {
            setTileSelected(it, !it.isSelected)
            onTileClickListener.onClick(it)
        }
        val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
            width = 0
            height = tileHeight
            setMargins(margin, margin, margin, margin)
        }
        grid.addView(tile, params)
    }

    // A selected tile is drawn bright; the others are dimmed.
    private fun setTileSelected(tile: View, selected: Boolean) {
        tile.isSelected = selected
        tile.alpha = if (selected) 1f else 0.6f
    }
}
