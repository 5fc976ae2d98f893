/*
 * Adapts a plain callback into SwipeRefreshLayout's refresh listener.
 */
package flipboard.gui.notifications

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshListener(private val callback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        callback()
    }
}
