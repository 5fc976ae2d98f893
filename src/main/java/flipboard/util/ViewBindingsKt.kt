package flipboard.util

import android.view.View
import app.util.DisplayUtil
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/**
 * Binds this stream to the given view.
 */
fun <T : Any> Observable<T>.bindToView(bindable: View): Observable<T> {
    // The stream ends when the view is detached from its window.
    return compose(RxLifecycleAndroid.bindView(bindable))
}

/**
 * Binds this stream to the given activity.
 */
fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return compose(RxLifecycleAndroid.bindActivity(bindable.lifecycleEvents()))
}

fun View.findActivity(): FlipboardActivity {
    // Throws ClassCastException when the hosting activity is not a FlipboardActivity.
    return DisplayUtil.findActivity(context) as FlipboardActivity
}

fun <T : Any> Observable<T>.bindTo(bindable: View): Observable<T> = bindToView(bindable)

fun <T : Any> Observable<T>.bindTo(bindable: FlipboardActivity): Observable<T> = bindToActivity(bindable)

/** The activity that [view] sits in, for callers that pass the view instead of calling on it. */
@JvmName("findActivityOf")
fun findActivity(view: View): FlipboardActivity = view.findActivity()

/** The activity this view sits in. */
val View.activity: FlipboardActivity
    get() = findActivity()
