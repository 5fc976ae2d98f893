package flipboard.gui

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Tells [onProgress] how far the page has loaded, from 0 to 100; by default it does nothing more
 * than the plain client.
 */
open class ProgressWebChromeClient(private val onProgress: (Int) -> Unit = {}) : WebChromeClient() {
    /** The last progress reported, from 0 to 100. */
    var progress = 0
        private set

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progress = newProgress
        onProgress(newProgress)
    }
}
