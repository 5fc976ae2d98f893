/*
 * A list result item holding a header title and expanded flag.
 */
package flipboard.gui.search

class SearchHeaderItem(val title: String, val expanded: Boolean): ListResultItem(5)
