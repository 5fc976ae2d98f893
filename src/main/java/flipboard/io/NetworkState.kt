/*
 * Root of the states emitted on NetworkManager's stateObservable.
 */
package flipboard.io

sealed class NetworkState
