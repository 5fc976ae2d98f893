package flipboard.gui.search

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.events.AdSubscriber
import app.store.JsonHelper
import app.store.TypeToken
import app.util.DisplayUtil
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionLauncher
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.search
import flipboard.service.Section
import flipboard.service.getSharedPrefs
import flipboard.util.bindToView
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * The search screen's content: a search field over the recent and trending searches, the
 * typeahead while the user types, and the results of a search, grouped by kind (topics, magazines,
 * profiles, ...).
 *
 * A picked result opens its section, or goes to [sectionSelectCallback] when there is one (a board
 * or a section switcher picking a source). With [hideWhenEmpty] nothing shows under an empty
 * field; otherwise the suggestions do. A [searchTerm] is searched for at once.
 */
class SearchView(
    private val activity: FlipboardActivity,
    searchTerm: String?,
    private val hideWhenEmpty: Boolean,
    private val sectionSelectCallback: ((Section) -> Unit)?
) {
    private val searchField = FLSearchEditText(activity).apply {
        setHint(R.string.search_tab_all)
    }
    private val suggestedSearchView = SuggestedSearchView(activity) { text, sourceTag -> search(text, sourceTag) }
    private val typeaheadView = TypeaheadView(activity) { query, sourceTag -> search(query, sourceTag) }
    private val resultsAdapter = SearchResultsAdapter(
        seeMoreSearch = { category, _, position -> seeMore(category, position) },
        seeMoreNavigate = { category -> seeMore(category, -1) },
        seeMoreSocial = { category, position -> seeMore(category, position) },
        onItemClicked = { position, item -> onResultPicked(position, item) },
        onSocialMoreItemClicked = { footer -> SearchAnalytics.logSearchInteraction(query, userInput, footer) },
        // The search answers every hit at once, so the end of the list asks for nothing more.
        reachEndOfList = {}
    )
    private val resultsView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = resultsAdapter
    }
    private val contentFrame = FrameLayout(activity)
    private val rootView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val padding = activity.resources.getDimensionPixelSize(R.dimen.item_padding_medium)
        addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(padding, padding / 2, padding, padding / 2)
        })
        addView(contentFrame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** The query of the results shown, and what the user had typed when it was searched. */
    private var query = ""
    private var userInput = ""
    private var searchStartTime = 0L
    /** The remote ids of the hits the results show, which a category's "see more" leaves out. */
    private var shownHits = emptySet<Any?>()

    init {
        contentFrame.addView(suggestedSearchView.recyclerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        contentFrame.addView(typeaheadView.typeaheadView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        contentFrame.addView(resultsView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        showPage(null)

        searchField.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // A hardware Enter calls this on its down and its up: it searches on the down only.
                if (event?.action != KeyEvent.ACTION_UP) search(searchField.text.toString(), "search_bar")
                true
            } else false
        }
        searchField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) SearchAnalytics.logSearchBarEntered()
        }

        // Typing shows the typeahead for the text, once the user pauses; an empty field goes
        // back to the suggestions.
        searchField.textChanges()
            .skipInitialValue()
            .map { it.toString().trim() }
            .doOnNext { text ->
                if (text.isEmpty()) {
                    SearchAnalytics.searchState.emit(SearchAnalytics.SearchState.SearchIdle())
                    showPage(null)
                }
            }
            .filter { it.isNotEmpty() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .switchMap { text ->
                fetchResults(text)
                    .map { categories -> categories.flatMap { it.searchResultItems!! } }
                    .map { SearchAnalytics.SearchState.SearchResults(it, text) }
                    .onErrorResumeNext { Observable.empty() }
            }
            .bindToView(rootView)
            .observeOnMainThread()
            .doOnNext { results ->
                // A typeahead answer that arrives after the text changed again, or after its text was searched, is dropped.
                if (results.query == searchField.text.toString().trim() && !(results.query == query && resultsView.visibility == View.VISIBLE)) {
                    SearchAnalytics.searchState.emit(results)
                    showPage(typeaheadView.typeaheadView)
                }
            }
            .subscribe(AdSubscriber())

        if (!searchTerm.isNullOrBlank()) {
            searchField.setText(searchTerm)
            searchField.setSelection(searchTerm.length)
            search(searchTerm, "search_term")
        }
    }

    fun getContentView(): View = rootView

    /** Shows [page] (one of the suggestions, typeahead and results) and hides the others; null is the empty field's page. */
    private fun showPage(page: View?) {
        val shown = page ?: if (hideWhenEmpty) null else suggestedSearchView.recyclerView
        for (view in listOf(suggestedSearchView.recyclerView, typeaheadView.typeaheadView, resultsView)) {
            view.visibility = if (view === shown) View.VISIBLE else View.GONE
        }
    }

    /** Searches for [text] and lists the results; [sourceTag] tells where the query came from. */
    private fun search(text: String, sourceTag: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        userInput = searchField.text.toString()
        query = trimmed
        if (searchField.text.toString() != text) {
            searchField.setText(text)
            searchField.setSelection(text.length)
        }
        DisplayUtil.hideSoftKeyboard(activity)
        saveRecentSearch(trimmed)
        SearchAnalytics.logSearchInteraction(trimmed, userInput, sourceTag)
        SearchAnalytics.searchState.emit(SearchAnalytics.SearchState.SearchLoading())
        searchStartTime = System.currentTimeMillis()
        resultsAdapter.setItems(listOf(SearchLoadingItem()))
        showPage(resultsView)
        fetchResults(trimmed)
            .subscribeOnIo()
            .bindToView(rootView)
            .observeOnMainThread()
            .doOnNext { categories ->
                // Only the answer to the latest search is shown.
                if (trimmed == query) {
                    val items = categories.flatMap { it.searchResultItems!! }
                    resultsAdapter.setItems(toListItems(categories))
                    SearchAnalytics.logSearchResults(trimmed, userInput, items.size, "all", if (items.isEmpty()) 0 else 1, "search",
                        System.currentTimeMillis() - searchStartTime, if (items.isEmpty()) 0 else 1, null)
                }
            }
            .doOnError {
                if (trimmed == query) {
                    resultsAdapter.setItems(listOf(SearchEmptyItem()))
                    SearchAnalytics.logSearchResults(trimmed, userInput, 0, "all", 0, "search", System.currentTimeMillis() - searchStartTime, 0, null)
                }
            }
            .subscribe(AdSubscriber())
    }

    /** The hits of [text], in the order the server ranks them, one category a line. */
    private fun fetchResults(text: String): Observable<List<SearchResultCategory>> =
        FlipboardManager.instance.flapClient.network.sectionFullSearch(text)
            .subscribeOnIo()
            .map { body ->
                body.use {
                    JsonHelper.streamObjects(it.byteStream(), SearchResultCategory::class.java).asSequence().filterNotNull().map { category ->
                        category.apply { searchResultItems = searchResultItems.orEmpty().filter { item -> item.remoteid != null && item.feedType != SearchResultItem.FEED_TYPE_LOADING } }
                    }.filter { category -> category.searchResultItems!!.isNotEmpty() }.toList()
                }
            }

    /** The rows of [categories]: a header for each, its hits, and a "see more" row when the server has more; one empty row for none. */
    private fun toListItems(categories: List<SearchResultCategory>): List<ListResultItem> {
        if (categories.isEmpty()) return listOf(SearchEmptyItem())
        val rows = mutableListOf<ListResultItem>()
        categories.forEach { category ->
            val hits = category.searchResultItems!!
            val title = categoryTitle(category.category ?: hits.first().feedType ?: "")
            rows += SearchHeaderItem(title, true)
            rows += hits.map { SearchHitItem(it) }
            category.moreResult?.let { rows += SearchSectionItem(category.category ?: it, title, it, false) }
        }
        shownHits = categories.flatMap { it.searchResultItems!! }.map { it.remoteid }.toSet()
        return rows
    }

    private fun categoryTitle(feedType: String): String = activity.getString(when (feedType) {
        SearchResultItem.FEED_TYPE_TOPIC -> R.string.search_tab_topics
        SearchResultItem.FEED_TYPE_MAGAZINE -> R.string.search_tab_magazines
        SearchResultItem.FEED_TYPE_PROFILE -> R.string.search_tab_profiles
        else -> R.string.search_tab_all
    })

    /** Replaces the row at [position] with the hits of [category] for the current query not shown yet; -1 appends them. */
    private fun seeMore(category: String, position: Int) {
        val current = query
        FlipboardManager.instance.flapClient.search(current, category)
            .subscribeOnIo()
            .map { it.searchResultItems }
            .bindToView(rootView)
            .observeOnMainThread()
            .doOnNext { items ->
                if (current == query) {
                    val rows = items.filter { it.remoteid !in shownHits }.map { SearchHitItem(it) }
                    if (position in 0 until resultsAdapter.itemCount) resultsAdapter.replaceItemAt(rows, position) else resultsAdapter.addItems(rows)
                }
            }
            .subscribe(AdSubscriber())
    }

    private fun onResultPicked(position: Int, item: SearchResultItem) {
        SearchAnalytics.logSearchNavigation(query, userInput, position, item, if (position <= 1) 1 else 0, "search",
            System.currentTimeMillis() - searchStartTime)
        val callback = sectionSelectCallback
        if (callback != null) {
            val user = FlipboardManager.instance.user
            val section = user.findSectionByRemoteId(item.remoteid.toString()) ?: Section(item)
            callback(section)
        } else {
            SectionLauncher.fromSearchResult(item).openSection(activity, "search")
        }
    }

    /** Puts [text] first among the recent searches that the suggestions list, without repeats, ten at most. */
    private fun saveRecentSearch(text: String) {
        val prefs = getSharedPrefs()
        val saved = prefs.getString(RECENT_SEARCHES_KEY, null)
        val recent = if (saved.isNullOrBlank()) emptyList() else JsonHelper.fromJson(saved, TypeToken<List<String>>()) ?: emptyList()
        val updated = (listOf(text) + recent.filter { !it.equals(text, ignoreCase = true) }).take(MAX_RECENT_SEARCHES)
        prefs.edit().putString(RECENT_SEARCHES_KEY, JsonHelper.toJson(updated)).apply()
    }

    private companion object {
        /** The preference that SuggestedSearchView reads the recent searches from. */
        const val RECENT_SEARCHES_KEY = "recent_search_suggestions"
        const val MAX_RECENT_SEARCHES = 10
    }
}
