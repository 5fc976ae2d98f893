/*
 * A search list row wrapping one topic search result, tagged with type 0.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class TopicTagResultItem(val searchResultItem: SearchResultItem) : ListResultItem(0)
