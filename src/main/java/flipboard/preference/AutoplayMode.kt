/*
 * Lists the four autoplay choices, each pairing the string key it is stored under with a string
 * resource id for its label.
 */
package flipboard.preference

import app.AppResources.StringRes as Strings

internal enum class AutoplayMode(val key: String, val displayNameResId: Int) {
    ENABLED("enabled", Strings.autoplay_enabled),
    ON_DEMAND_VIDEO_ONLY("ondemand_video_only", Strings.autoplay_ondemand_video_only),
    ON_DEMAND("ondemand", Strings.autoplay_ondemand),
    DISABLED("disabled", Strings.autoplay_disabled)
}
