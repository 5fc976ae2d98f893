/*
 * Adapts a Kotlin lambda to an RxJava Action, so it can be passed where an Action is expected.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Action

internal class InvokeRunnable(private val action: () -> Unit) : Action {
    override fun run() {
        action()
    }
}
