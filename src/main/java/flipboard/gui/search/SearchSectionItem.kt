/*
 * A list result item for a section with title, more-results text, pinned flag and optional footer.
 */
package flipboard.gui.search

class SearchSectionItem(val category: String, val title: String, val moreResult: String, val pinned: Boolean, val footer: String? = null): ListResultItem(3)
