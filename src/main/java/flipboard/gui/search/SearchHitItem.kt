/*
 * A list result item wrapping one SearchResultItem as a hit.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchHitItem(val searchResultItem: SearchResultItem): ListResultItem(2)
