/*
 * Counts visible activities in one process-wide object and publishes Started when the count leaves
 * zero and Stopped when it returns to zero, through eventObservable. Callers pair activityEntered
 * or forceEnter with activityExited or scheduleReset. The delayed decrement makes the same zero
 * check as activityExited and passes a null activity.
 */
package app.util

import android.app.Activity
import app.events.SubjectHolder

object ActivityTracker {

    private val eventSubject = SubjectHolder<ActivityEvent>()
    /**
     * Entries not yet matched by an exit. For example, enter, enter, exit leaves 1, and only
     * Started has been emitted.
     */
    private var activeCount = 0

    val eventObservable: io.reactivex.rxjava3.core.Observable<ActivityEvent>
        get() = eventSubject.observable

    sealed class ActivityEvent(val activity: Activity?) {
        class Stopped(activity: Activity?) : ActivityEvent(activity)
        class Started(activity: Activity?) : ActivityEvent(activity)
    }

    private fun emitStopped(activity: Activity?) {
        eventSubject.emit(ActivityEvent.Stopped(activity))
    }

    private fun emitStarted(activity: Activity?) {
        eventSubject.emit(ActivityEvent.Started(activity))
    }

    fun activityEntered(activity: Activity): Boolean {
        val isFirstEntered = activeCount == 0
        if (isFirstEntered) {
            emitStarted(activity)
        }
        activeCount++
        return isFirstEntered
    }

    @Synchronized
    fun activityExited(activity: Activity): Boolean {
        // Pre-decrement, so the check sees the new value: a count of 1 drops to 0, emits Stopped
        // and returns true.
        if (--activeCount == 0) {
            emitStopped(activity)
            return true
        }
        return false
    }

    // Decrements the active count after a short delay
    fun scheduleReset() {
        DisplayUtil.postDelayed(300, DecrementRunnable)
    }

    /**
     * Same as activityEntered, but with no activity to report, so a Started event carries null.
     */
    fun forceEnter() {
        if (activeCount == 0) {
            emitStarted(null)
        }
        activeCount++
    }

    fun hasActiveActivities(): Boolean {
        return activeCount != 0
    }

    /**
     * A single shared instance, so every scheduleReset posts the same runnable, and each run drops
     * the count by one.
     */
    private object DecrementRunnable : Runnable {
        override fun run() {
            activeCount--
            if (activeCount == 0) {
                emitStopped(null)
            }
        }
    }
}
