/*
 * Wraps a Kotlin lambda as a Runnable, so run simply invokes it on the calling thread.
 */
package flipboard.service

internal class ActionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
