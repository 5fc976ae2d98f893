/*
 * A list result item carrying a category name and display title.
 */
package flipboard.gui.search

class SearchCategoryItem(val category: String, val title: String): ListResultItem(4)
