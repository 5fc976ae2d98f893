/*
 * Returns the disableNetworkingWhenPaused flag, reading ConfigLoader.getConfig() afresh on every
 * invocation.
 */
package flipboard.service

internal class NetworkingPausedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return ConfigLoader.getConfig().disableNetworkingWhenPaused
    }
}
