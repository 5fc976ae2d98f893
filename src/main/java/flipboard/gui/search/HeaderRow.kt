/*
 * A search list row that carries only a title, tagged with type 7.
 */
package flipboard.gui.search

class HeaderRow(val title: String) : ListResultItem(7)
