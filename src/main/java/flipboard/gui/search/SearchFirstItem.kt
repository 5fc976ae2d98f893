/*
 * A list result item wrapping a single SearchResultItem.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchFirstItem(val searchResultItem: SearchResultItem): ListResultItem(1)
