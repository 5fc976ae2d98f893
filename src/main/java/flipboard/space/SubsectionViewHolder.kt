/*
 * Renders one subsection title in the subsections bar, using the theme's selected or unselected
 * text color, and shows an underline only on a selected row when the adapter asked for underlines.
 * A click marks this row selected right away and reports its adapter position to the adapter,
 * which then unmarks the old row.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.getThemeColor
import flipboard.model.ValidSectionLink

internal class SubsectionViewHolder(parent: ViewGroup, private val showUnderline: Boolean, onPositionSelected: (Int) -> Unit)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.space_list_item_subsection, parent, false)) {

    private val selectedColor: Int = itemView.context.getThemeColor(R.attr.selectedTextColor)
    private val unselectedColor: Int = itemView.context.getThemeColor(R.attr.unselectedTextColor)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val underlineView = itemView.findViewById<View>(R.id.underline)

    init {
        titleView.setOnClickListener {
            // Ignores clicks while the holder has no adapter position, such as during removal, so
            // no invalid index reaches the adapter.
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelectedState(true)
            onPositionSelected(adapterPosition)
        }
    }

    fun bind(subsection: ValidSectionLink, isSelected: Boolean) {
        setSelectedState(isSelected)
        titleView.text = subsection.title
    }

    private fun setSelectedState(isSelected: Boolean) {
        val color = if (isSelected) selectedColor else unselectedColor
        titleView.setTextColor(color)
        // INVISIBLE rather than GONE keeps the underline's space, so a row is the same height
        // whether it is selected or not.
        underlineView.visibility = if (showUnderline && isSelected) View.VISIBLE else View.INVISIBLE
    }
}
