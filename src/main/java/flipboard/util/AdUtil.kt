package flipboard.util

import flipboard.service.FlipboardManager

object AdUtil {
    /**
     * Outstream video ads follow the user's setting for videos playing by themselves in feeds.
     */
    fun isPrefOutstreamAutoplayOn(): Boolean =
        FlipboardManager.instance.appPreferences.getBoolean("pref_key_autoplay_video_in_feeds", true)
}
