/*
 * Adapts a Runnable to an RxJava Action; any exception thrown from run goes to the caller.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Action

internal class RunnableAdapter(private val runnable: Runnable) : Action {
    override fun run() {
        runnable.run()
    }
}
