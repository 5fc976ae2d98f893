package flipboard.gui.search

/**
 * Item with view type 8: the spinner row shown while a search runs.
 */
class SearchLoadingItem : ListResultItem(8)
