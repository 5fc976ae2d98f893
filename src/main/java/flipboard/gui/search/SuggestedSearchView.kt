/*
 * Shows search suggestions: a recent-searches block read as JSON from shared preferences, followed
 * by a trending block built once from FlipboardManager's trending list. loadSuggestions rebuilds
 * the combined list at construction and again each time the search state reports SearchLoading.
 * Tapping a suggestion reports its text and a source tag through onSearchSelected. The clear
 * button on the recent header erases the stored recent searches and removes their rows with a
 * range notification.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.store.JsonHelper
import app.store.TypeToken
import app.util.getString
import flipboard.activities.FlipboardActivity
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.getSharedPrefs
import flipboard.util.bindToView

class SuggestedSearchView(
        private val activity: FlipboardActivity,
        private val onSearchSelected: ((displayName: String, sourceTag: String) -> Unit)?
) {
    private val adapter = SuggestedAdapter()
    /**
     * This is the public view that holds the list, and the state subscription in init is bound to
     * it.
     */
    val recyclerView = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        it.adapter = adapter
    }
    /**
     * Holds only the trending header and rows, filled once in init. It is reused unchanged as the
     * tail of every rebuilt list and as the whole list after clearing.
     */
    private val suggestions = mutableListOf<SuggestedSearchItem>()

    init {
        // Blank trending entries are dropped, and if none remain, no trending header is added
        // either.
        val trendingSearches = FlipboardManager.instance.trendingSearchList.filter { it.isNotEmpty() }
        if (trendingSearches.isNotEmpty()) {
            suggestions += SuggestedSearchItem(activity.resources.getString(StringRes.trending_searches_header), true, SuggestedSearchItem.TYPE_TRENDING)
            suggestions += trendingSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) }
        }
        loadSuggestions()
        // Reloads suggestions each time a search starts loading; the subscription is tied to
        // recyclerView through bindToView.
        SearchAnalytics.searchState.observable
                .bindToView(recyclerView)
                .filter { it is SearchAnalytics.SearchState.SearchLoading }
                .doOnNext {
                    loadSuggestions()
                }
                .subscribe()
    }

    /**
     * Rebuilds the list from scratch. The recent block is added only when the stored JSON is
     * non-blank and parses to a non-empty list. It always goes first, which lets
     * clearRecentSearches count its rows from index 0.
     */
    private fun loadSuggestions() {
        val currentSuggestions = mutableListOf<SuggestedSearchItem>()
        val recentSearchJson = getSharedPrefs().getString("recent_search_suggestions")
        if (!recentSearchJson.isNullOrBlank()) {
            val recentSearches = JsonHelper.fromJson(recentSearchJson, TypeToken<List<String>>())
            if (recentSearches.isNotEmpty()) {
                currentSuggestions += SuggestedSearchItem(activity.resources.getString(StringRes.recent_searches_header), true, SuggestedSearchItem.TYPE_RECENT)
                currentSuggestions += recentSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) }
            }
        }
        currentSuggestions += suggestions
        // The whole list is replaced, so the adapter is told that every row changed.
        adapter.items = currentSuggestions
        adapter.notifyDataSetChanged()
    }

    fun clearRecentSearches() {
        // An empty string makes loadSuggestions skip the recent block through its isNullOrBlank
        // check.
        FlipboardManager.instance.appPreferences.edit().putString("recent_search_suggestions", "").apply()

        // Calculate the number of recent searches that are cleared.
        val startPosition = 0
        val recentSearchItems = adapter.items
        // Scans backwards for the last TYPE_RECENT row; after previous(), nextIndex() is that
        // row's index. For example, a recent header at 0 and three searches at 1–3 give
        // endPosition 3, so inc() removes 4 rows starting at 0. With no recent rows, endPosition
        // stays -1 and nothing is removed.
        val listIterator = recentSearchItems.listIterator(recentSearchItems.size)
        var endPosition = -1
        while (listIterator.hasPrevious()) {
            if (listIterator.previous().type == SuggestedSearchItem.TYPE_RECENT) {
                endPosition = listIterator.nextIndex()
                break
            }
        }
        // Only the trending part remains, which matches the rows left after the removal.
        adapter.items = suggestions
        adapter.notifyItemRangeRemoved(startPosition, endPosition.inc())
        SearchAnalytics.logSearchInteraction(null, null, "clear_search_history")
    }

    /**
     * The outer class replaces items wholesale and sends the matching change notifications itself.
     */
    private inner class SuggestedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SuggestedSearchItem> = listOf()

        // Headers use view type 0, suggestion rows view type 1.
        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Any view type other than 1 gets a header holder.
                1 -> SuggestedItemViewHolder(parent)
                else -> SuggestedHeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is SuggestedHeaderViewHolder -> {
                    holder.bindTitle(items[position].itemText)
                }
                is SuggestedItemViewHolder -> {
                    holder.bind(items[position])
                }
            }
        }

        override fun getItemCount() = items.size

        private inner class SuggestedHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_search_header, parent, false)) {
            private val headerTitle = itemView.findViewById(IdRes.suggested_header_title_text) as TextView
            private val clearButton = itemView.findViewById(IdRes.suggested_header_clear_text) as TextView

            init {
                // Every header gets this listener, but bindTitle makes the button visible only on
                // the recent header.
                clearButton.setOnClickListener {
                    clearRecentSearches()
                }
            }

            fun bindTitle(text: String) {
                headerTitle.text = text
                // The recent header is recognized by comparing its text with the resource string,
                // because a header item carries only text.
                clearButton.visibility = if (text == activity.resources.getString(StringRes.recent_searches_header)) View.VISIBLE else View.GONE
            }
        }

        private inner class SuggestedItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_search_suggested, parent, false)) {
            private val textView = itemView.findViewById(IdRes.suggested_item_text_view) as TextView
            /**
             * Stays null until bind runs, so a click before binding does nothing.
             */
            private var sourceTag: String? = null

            init {
                itemView.setOnClickListener {
                    sourceTag?.let {
                        // Sends the text currently displayed, together with a tag derived from the
                        // bound item's type.
                        onSearchSelected?.invoke(textView.text.toString(), it)
                    }
                }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                // Any row that is not TYPE_RECENT is tagged as trending.
                sourceTag = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) "recent_search" else "trending_search"
            }
        }
    }
}
