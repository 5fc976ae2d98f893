/*
 * Wraps a PopupMenu and keeps a map from each added MenuItem to its callback. The single listener
 * set at construction looks up the clicked item in that map and runs the callback it finds.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class OverflowMenu(context: Context, anchor: View) {
    private val menu = PopupMenu(context, anchor)
    private val clickHandlers: MutableMap<MenuItem, () -> Unit> = mutableMapOf()

    init {
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val handler = clickHandlers[item]
                handler?.invoke()
                // Returning false for an item with no callback reports the click as unhandled.
                return handler != null
            }
        })
    }

    fun addItem(id : Int, isEnabled: Boolean = true, clickHandler: () -> Unit) {
        // Menu.add(int) takes id as a string resource for the title, not as an item id. The title
        // is then copied into the content description.
        val menuItem = menu.menu.add(id).setEnabled(isEnabled)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        clickHandlers.put(menuItem, clickHandler)
    }

    fun addTextItem(text : String, clickHandler: () -> Unit) {
        val menuItem = menu.menu.add(text)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        clickHandlers.put(menuItem, clickHandler)
    }

    fun show() {
        menu.show()
    }
}
