package flipboard.util

import android.view.View
import app.util.events.ViewEvents
import app.util.DisplayUtil
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import h.a.a.b.o_2

/**
 * Binds this stream to the given view.
 */
fun <T> o_2<T>.bindToView(bindable: View): o_2<T> {
    // Passes the view's event stream to j.
    return j(RxLifecycleAndroid.bindView(bindable))
}

/**
 * Binds this stream to the given activity.
 */
fun <T> o_2<T>.bindToActivity(bindable: FlipboardActivity): o_2<T> {
    return j(ViewEvents.forActivity(bindable))
}

fun View.findActivity(): FlipboardActivity {
    // Throws ClassCastException when the hosting activity is not a FlipboardActivity.
    return DisplayUtil.findActivity(context) as FlipboardActivity
}
