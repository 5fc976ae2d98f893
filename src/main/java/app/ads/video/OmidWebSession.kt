/*
 * Holds a measurement ad session that is created once from the ad's WebView and handed out through
 * getAdSession.
 */
package app.ads.video

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

/**
 * OmidWebSession is for sessions recording a web based ad
 */
class OmidWebSession private constructor(adWebView: WebView) : AdSessionBase() {
    private val adSession = OmidManager.createWebAdSession(adWebView)
    override fun getAdSession(): AdSession = adSession

    companion object Factory {
        /**
         * Yields null while OmidManager is inactive, so callers must handle having no session.
         */
        fun create(adWebView: WebView): OmidWebSession? = OmidManager.logErrors(default = null) {
            if (OmidManager.isActive) OmidWebSession(adWebView)
            else null
        }
    }
}
