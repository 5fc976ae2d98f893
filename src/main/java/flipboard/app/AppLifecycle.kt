package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Tells when the app as a whole goes to the background (its last started activity stops) and comes back to the
 * foreground (an activity starts while none was started).
 */
object AppLifecycle {
    class Event(val isBackground: Boolean) {
        val isForeground: Boolean
            get() = !isBackground
    }

    private val subject: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    /** Activities started and not yet stopped; those started before the first call to [events] are not counted. */
    private var startedActivities = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (startedActivities == 1) {
                subject.onNext(Event(false))
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // An activity that was started before the callbacks were registered can stop without having been
            // counted, so the count is kept from going below zero.
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0 && !activity.isChangingConfigurations) {
                subject.onNext(Event(true))
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val registered by lazy {
        (FlipboardManager.instance.appContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
        true
    }

    /** The app's background and foreground transitions from now on. */
    fun events(): Observable<Event> {
        registered
        return subject.hide()
    }
}
