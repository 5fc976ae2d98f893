/*
 * Holds one process-wide monitor object that callers can synchronize on.
 */
package app.util

object SharedLock {
    val lock = Object()
}
