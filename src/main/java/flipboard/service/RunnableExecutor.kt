/*
 * RxJava Consumer that runs each Runnable it receives immediately, on the calling thread.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

internal class RunnableExecutor : Consumer<Runnable> {
    override fun accept(it: Runnable) {
        it.run()
    }
}
