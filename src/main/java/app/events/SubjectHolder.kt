package app.events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Holds an internal subject that emitted values are passed to and that can be observed.
 */
class SubjectHolder<T : Any> {
  /**
   * Every value passed to emit goes to this subject and reaches subscribers of observable.
   */
  private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

  val observable: Observable<T>
    get() = subject

  fun emit(t: T) {
    subject.onNext(t)
  }
}
