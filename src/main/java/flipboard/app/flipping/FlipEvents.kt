package flipboard.app.flipping

import flipboard.app.flipping.event.FlipEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app-wide stream of page flip events; views that animate listen to it to stop on a flip.
 */
object FlipEvents {
    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject

    /** Tells the listeners of [events] that [event] happened. */
    @JvmStatic
    fun post(event: FlipEvent) = subject.onNext(event)
}
