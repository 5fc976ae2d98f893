package app.util.view

import android.view.View

/**
 * Something that is shown through a view of its own: a page, an item or a view that is that view itself.
 */
interface ViewProvider {
    fun getView(): View
}
