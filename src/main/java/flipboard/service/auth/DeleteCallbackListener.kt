/*
 * Adapts a delete task's completion to an optional callback that receives true only when the task
 * succeeded.
 */
package flipboard.service.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class DeleteCallbackListener<TResult>(private val callback: ((Boolean) -> Unit)?) :
        OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        callback?.invoke(task.isSuccessful)
    }
}
