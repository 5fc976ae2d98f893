/*
 * Shows typeahead rows for the current query and rebuilds them whenever the search state emits
 * SearchResults. The first row is the query as typed, followed by the titles of the returned
 * items; the rows use HeaderRow only to carry titles. Tapping a row passes its displayed text to
 * onSearchSelected with the tag "typeahead_search". State updates are moved to the main thread
 * before the adapter is touched.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.ColorIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.util.ColorUtils
import app.util.getThemeColor
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindViewFromHolder
import flipboard.model.SearchResultItem
import flipboard.util.bindToView

class TypeaheadView(
        activity: FlipboardActivity,
        private val onSearchSelected: ((query: String, sourceTag: String) -> Unit)?
) {
    private val adapter = TypeaheadAdapter()
    val typeaheadView = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        it.adapter = adapter
    }

    init {
        SearchAnalytics.searchState.observable
                .bindToView(typeaheadView)
                .observeOnMainThread()
                .doOnNext {
                    // Other search states leave the current rows in place.
                    if (it is SearchAnalytics.SearchState.SearchResults) {
                        showFilteredResults(it.searchResultItems, it.query)
                    }
                }.subscribe()
    }

    private fun showFilteredResults(items: List<SearchResultItem>, query: String) {
        val headerRows = mutableListOf<HeaderRow>()
        headerRows += HeaderRow(query)
        val lowerCaseQuery = query.lowercase()
        // Drops results whose title equals the lowercased query, so the query row is not repeated.
        // A query of "Cats" hides a result titled "cats" but not one titled "Cats". Null titles
        // become empty rows.
        headerRows += items.filter { it.title != lowerCaseQuery }.map { HeaderRow(it.title.orEmpty()) }
        adapter.items = headerRows
        adapter.notifyDataSetChanged()
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {
        var items: List<HeaderRow> = listOf()

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) = holder.bindTitle(items[position].title)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TypeaheadViewHolder(parent)

        override fun getItemCount() = items.size

        inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_search_typeahead, parent, false)) {

            val itemTextView: TextView by bindViewFromHolder(IdRes.typeahead_header_textview)
            val imageView: ImageView by bindViewFromHolder(IdRes.typeahead_header_imageview)

            init {
                // The tint is applied once, when the holder is created, and stays the same across
                // rebinds.
                imageView.setColorFilter(ColorUtils.createColorFilter(itemView.context.getThemeColor(ColorIds.primary_text_inverted)))

                itemView.setOnClickListener {
                    // Reads the text currently shown, so a recycled holder reports the title it
                    // was most recently bound to.
                    onSearchSelected?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun bindTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
