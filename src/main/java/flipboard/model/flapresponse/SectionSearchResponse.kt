/*
 * Server answer holding section search results; the list stays empty when none are sent.
 */
package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

class SectionSearchResponse : FlipboardBaseResponse() {
    var searchResultItems: List<SearchResultItem> = emptyList()
}
