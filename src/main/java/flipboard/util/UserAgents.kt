package flipboard.util

/**
 * A web view's own user agent with the app's name and version added, so ad servers can tell the
 * app's web views apart.
 */
fun formatFlipboardAndroidUserAgent(webViewUserAgent: String): String = FlipUtil.getUserAgent(webViewUserAgent)
