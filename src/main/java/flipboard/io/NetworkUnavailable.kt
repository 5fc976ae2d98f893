/*
 * Emitted when the network is inactive or paused.
 */
package flipboard.io

class NetworkUnavailable : NetworkState()
