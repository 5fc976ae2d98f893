/*
 * Four toggles, all on by default except fullscreen.
 */
package app.ads.video

class AdSessionFlags(
    val videoEnabled: Boolean = true,
    val audioEnabled: Boolean = true,
    val clickEnabled: Boolean = true,
    val fullscreenEnabled: Boolean = false
)
