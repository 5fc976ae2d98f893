/*
 * Debug screen that lists page templates through PageTemplateAdapter, which also handles item
 * clicks; tablets get a two-column grid instead of the list.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager

/**
 * Shows the layout templates in a list, or in a grid on tablets.
 */
class DebugLayoutActivity : FlipboardActivity() {
    override val screenName: String
        get() = "debug_layout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.AppResources.LayoutRes.debug_layout)
        val layout = View.inflate(this, app.AppResources.LayoutRes.debug_layout, null) as ViewGroup
        val adapter = PageTemplateAdapter(this)
        val fm = FlipboardManager.instance
        if (fm.isTabletDevice) {
            val listView = layout.findViewById<View>(app.AppResources.IdRes.debug_layout_list)
            // On tablets the list is taken out of the inflated layout and a GridView with the same
            // adapter is appended.
            layout.removeView(listView)

            val gridView = GridView(this)
            gridView.adapter = adapter
            gridView.numColumns = 2
            gridView.onItemClickListener = adapter
            layout.addView(gridView)
        } else {
            val listView = layout.findViewById<ListView>(app.AppResources.IdRes.debug_layout_list)
            listView.adapter = adapter
            listView.onItemClickListener = adapter
        }

        // Throws if the base class supplied no toolbar.
        val flToolbar = toolbar!!
        flToolbar.title = "Layout templates"

        // The inflated layout, holding the grid or the wired list, replaces the content view set
        // at the start of onCreate.
        setContentView(layout)
    }
}
