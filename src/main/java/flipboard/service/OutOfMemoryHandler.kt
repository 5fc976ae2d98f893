/*
 * Singleton callback for OutOfMemoryError. It frees the image memory cache first, then reports the
 * error to CrashReporter, and it never rethrows the error.
 */
package flipboard.service

import flipboard.util.CrashReporter
import flipboard.util.ImageManager

internal object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {
    fun handleOutOfMemory(t: OutOfMemoryError) {
        ImageManager.clearMemoryCache()
        CrashReporter.reportException(t, "Trying to avoid crash")
    }

    override fun invoke(p1: OutOfMemoryError) {
        this.handleOutOfMemory(p1)
    }
}
