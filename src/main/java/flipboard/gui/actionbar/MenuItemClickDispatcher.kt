package flipboard.gui.actionbar

import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

/**
 * Dispatches item selection events to all listeners.
 * The listeners are executed in list order, until the first one returns true.
 */
internal class MenuItemClickDispatcher(private val toolbar: FLToolbar) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // An empty listener list leaves this false, so the toolbar treats the click as unhandled.
        var handled = false
        for (listener in toolbar.menuListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        return handled
    }
}
