// Stand-in for the tooltip library the app reaches as f.i.a.l_2.z0 (minified; the library is not
// identified and no registry serves it): a small bubble of text shown beside an anchor view.
package f.i.a.l_2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class z0(private val context: Context) {
    private var text: CharSequence = ""
    private var durationMs = 0L
    private var dismissOnClick = false
    private var popup: PopupWindow? = null

    /** The tooltip's text, from a string resource. */
    fun s0(textResId: Int): z0 {
        text = context.getText(textResId)
        return this
    }

    /** How long the tooltip stays before it hides itself; 0 keeps it until dismissed. */
    fun R(durationMs: Long): z0 {
        this.durationMs = durationMs
        return this
    }

    /** Whether a tap on the tooltip hides it. */
    fun G(dismissOnClick: Boolean): z0 {
        this.dismissOnClick = dismissOnClick
        return this
    }

    /** Shows the tooltip below [anchor]. */
    fun k0(anchor: View) {
        if (anchor.windowToken == null) return
        val textView = TextView(context).apply {
            text = this@z0.text
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0xE0333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())
        }
        val window = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        if (dismissOnClick) textView.setOnClickListener { window.dismiss() }
        window.showAsDropDown(anchor, 0, 0, Gravity.CENTER_HORIZONTAL)
        popup = window
        if (durationMs > 0) {
            Handler(Looper.getMainLooper()).postDelayed({ window.dismiss() }, durationMs)
        }
    }
}
