/*
 * Collects search usage logging. Each log method creates a UsageEvent with category search and the
 * action for its stage (entering the bar, receiving results, interacting, navigating), fills its
 * fields and submits it at once. logSearchResults also annotates and stops an optional performance
 * Trace, so a caller that started a trace hands its end to this method. searchState is a shared
 * holder for the current SearchState. typeLabels maps feed-type constants to short labels.
 */
package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace

import app.events.SubjectHolder
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

object SearchAnalytics {
    /**
     * Internal visibility limits access to this module.
     */
    internal val searchState = SubjectHolder<SearchState>()
    /**
     * For any feed type other than these three, HashMap lookups return null.
     */
    val typeLabels = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    fun logSearchBarEntered() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    fun logSearchResults(
            searchTerm: String,
            userInput: String,
            numberItems: Int,
            searchType: String,
            topResultOffered: Int,
            navFrom: String,
            timeSpent: Long,
            success: Int,
            trace: Trace?) {
        // The raw user input is stored under item_why, and success is logged as an Int.
        UsageEvent.create(
                UsageEvent.EventAction.receive, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.number_items, numberItems)
            set(UsageEvent.CommonEventData.item_type, searchType)
            set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            set(UsageEvent.CommonEventData.success, success)
            submit()
        }
        // A null trace skips this block, and the usage event is still submitted. Trace attributes
        // take strings, so the numbers are converted first. Attributes are put before stop() ends
        // the trace.
        trace?.apply {
            putAttribute("search_term", searchTerm)
            putAttribute("search_type", searchType)
            putAttribute("number_items", numberItems.toString())
            putAttribute("nav_from", navFrom)
            putAttribute("success", success.toString())
            stop()
        }
    }

    /**
     * Unlike the other log methods, this one accepts null for the search term and user input.
     */
    fun logSearchInteraction(searchTerm: String?, userInput: String?, type: String) {
        UsageEvent.create(
                UsageEvent.EventAction.interact, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, type)
            submit()
        }
    }

    fun logSearchNavigation(
            searchTerm: String,
            userInput: String,
            itemId: Int,
            item: SearchResultItem,
            topResultSelected: Int,
            navFrom: String,
            timeSpent: Long) {
        // The item's feedType is stored as type and its remoteid as section_id, while the itemId
        // argument goes to item_id.
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, item.feedType)
            set(UsageEvent.CommonEventData.item_id, itemId)
            set(UsageEvent.CommonEventData.section_id, item.remoteid)
            set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            submit()
        }
    }

    /**
     * Sealed, so these three classes are the only states. Idle and Loading are plain classes, not
     * objects, so two instances of either are not equal.
     */
    sealed class SearchState {
        class SearchIdle : SearchState()
        class SearchLoading : SearchState()
        class SearchResults(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
    }
}
