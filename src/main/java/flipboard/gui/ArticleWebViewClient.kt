/*
 * Sends the reader document into the page once it loads, and turns every link tap into an ImageUrl
 * event on one bus that all instances share.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.store.JsonHelper
import app.events.SubjectHolder
import flipboard.model.ReaderDocument

class ArticleWebViewClient constructor(context: Context) : WebViewClient() {

    /**
     * Must be assigned before the page finishes loading, because onPageFinished reads it and an
     * unassigned lateinit property throws.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val document = readerDocument.payload?.document
        view.evaluateJavascript("loadDocument(${JsonHelper.toJson(document)})", null)
        super.onPageFinished(view, url)
    }

    // Every link is handed to the navigation bus instead of being loaded in the web view.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        navigationBus.emit(ImageUrl(url))
        return true
    }

    companion object {
        /**
         * Because it lives in the companion, subscribers obtained through getNavigationBus receive
         * links from every web view using this client.
         */
        private val navigationBus = SubjectHolder<ImageUrl>()

        fun getNavigationBus() = navigationBus
    }
}
