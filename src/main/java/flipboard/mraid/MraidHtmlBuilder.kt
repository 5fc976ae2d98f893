package flipboard.mraid

import android.content.Context

/**
 * Wraps MRAID ad markup in a whole HTML page whose head runs the MRAID script first, so the ad's
 * own scripts find `mraid` defined when they run.
 */
object MraidHtmlBuilder {
    fun build(data: String, context: Context): String {
        val script = MraidScriptLoader.loadScript(context)
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>" +
            "<script>$script</script></head><body style=\"margin:0;padding:0\">$data</body></html>"
    }
}
