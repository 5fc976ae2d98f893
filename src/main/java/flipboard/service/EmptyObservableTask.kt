/*
 * AsyncTask whose background step subscribes to an empty Observable through
 * subscribeOnComputation. It returns the resulting Disposable as the task's result.
 */
package flipboard.service

import android.os.AsyncTask
import app.util.subscribeOnComputation
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class EmptyObservableTask : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg params: Any?): Disposable {
        return Observable.empty<Any>().subscribeOnComputation().subscribe()
    }
}
