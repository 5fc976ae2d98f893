package flipboard.gui

import android.webkit.WebChromeClient

/** The chrome client the app's web views start from. */
open class BaseWebChromeClient : WebChromeClient()
