/*
 * A list result item with no fields of its own.
 */
package flipboard.gui.search

class SearchEmptyItem: ListResultItem(10)
