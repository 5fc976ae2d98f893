/*
 * Builds its whole view in code, with no layout file: a WebView pointed at a file in the app's
 * assets and returned directly from onCreateView. create() takes no arguments and just returns a
 * new instance.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * A fragment wrapping a [WebView] loading the `licenses.html` file on the assets folder.
 */
class LicensesFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(activity)
        // WRAP_CONTENT in both directions sizes the view to its content instead of filling the
        // container.
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }

    companion object {
        @JvmStatic
        fun create(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
