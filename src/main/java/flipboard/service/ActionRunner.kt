/*
 * RxJava Consumer that runs each lambda it receives synchronously, on the calling thread.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

internal class ActionRunner : Consumer<() -> Unit> {
    override fun accept(action: () -> Unit) {
        action()
    }
}
