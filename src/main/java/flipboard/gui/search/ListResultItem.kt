/*
 * Sealed base for search list rows; each subclass passes its own fixed integer type tag.
 */
package flipboard.gui.search

sealed class ListResultItem(val type: Int)
