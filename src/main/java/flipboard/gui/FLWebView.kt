package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class FLWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    companion object {
        /** Schemes the web view loads itself; a link with any other scheme never loads in the page. */
        @JvmField
        val HANDLED_SCHEMES = setOf("http", "https", "about", "data", "javascript", "file", "flipmag")

        /** Schemes handed to another app (store, dialer, messages, maps). */
        @JvmField
        val EXTERNAL_SCHEMES = setOf("market", "tel", "sms", "geo")
    }
}
