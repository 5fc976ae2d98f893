package app.events

import h.a.a.b.o_2
import h.a.a.k.b
import h.a.a.k.e_2

/**
 * Holds an internal subject that emitted values are passed to and that can be observed.
 */
class SubjectHolder<T> {
  /**
   * Every value passed to emit goes to this subject and reaches subscribers of observable.
   */
  private val subject: e_2<T> = b.V0<T>().T0()

  val observable: o_2<T>
    get() = subject

  fun emit(t: T) {
    subject.g(t)
  }
}
