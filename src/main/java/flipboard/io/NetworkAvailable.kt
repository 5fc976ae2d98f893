/*
 * Network state that is usable, carrying whether it runs over wifi.
 */
package flipboard.io

data class NetworkAvailable(private val isWifi: Boolean) : NetworkState()
