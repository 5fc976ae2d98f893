/*
 * Holds a menu entry's title and icon resource ids and its click action.
 */
package flipboard.gui

internal class MenuOption(val titleRes: Int, val iconRes: Int, val optionAction: () -> Unit)
