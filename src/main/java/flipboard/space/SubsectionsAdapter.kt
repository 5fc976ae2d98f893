/*
 * Holds the subsection list and the selected index, and builds SubsectionViewHolders that report
 * clicks through onPositionSelected. That method moves the selection, refreshes only the
 * previously selected row, and passes the chosen subsection to the callback supplied by
 * updateSubsections.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink

internal class SubsectionsAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {
    private lateinit var onSelected: (ValidSectionLink) -> Unit
    private var showUnderline = true

    private val subsections: ArrayList<ValidSectionLink> = arrayListOf()
    /**
     * RecyclerView.NO_POSITION means nothing is selected.
     */
    private var selectedIndex = RecyclerView.NO_POSITION

    /**
     * Returns the adapter's own backing list rather than a copy, so it reflects later
     * updateSubsections calls; the spacing decorations read its last index from here.
     */
    fun getSubsections(): List<ValidSectionLink> {
        return subsections
    }

    fun updateSubsections(newSubsectionsList: List<ValidSectionLink>, selectedIndex: Int, onSubsectionSelected: (ValidSectionLink) -> Unit) {
        onSelected = onSubsectionSelected
        // The index is not checked against the new list; -1, which equals NO_POSITION, leaves
        // every row unselected.
        this.selectedIndex = selectedIndex
        subsections.run {
            clear()
            addAll(newSubsectionsList)
        }
        notifyDataSetChanged()
    }

    private fun onPositionSelected(position: Int) {
        // Selecting the row that is already selected does nothing; the new row is not notified
        // because its holder has already recolored itself on click.
        if (selectedIndex != position) {
            val lastSelected = selectedIndex
            selectedIndex = position
            if (lastSelected != RecyclerView.NO_POSITION) {
                notifyItemChanged(lastSelected)
            }
            // The callback exists only once updateSubsections has run.
            if (::onSelected.isInitialized) {
                onSelected(subsections[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return subsections.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (showUnderline) 1 else 0
    }

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        holder.bind(subsections[position], position == selectedIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubsectionViewHolder {
        // showUnderline is read only when a holder is created, so it is part of the view type and
        // a change makes the rows already shown get new holders after notifyDataSetChanged.
        return SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        notifyDataSetChanged()
    }
}
