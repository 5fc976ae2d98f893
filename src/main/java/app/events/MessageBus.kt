package app.events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Publishes posted messages to the subscribers of [messages].
 */
class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {

  /**
   * Base type for messages that carry an enum value.
   */
  abstract class Message<M : Enum<*>>(val message: M)

  /**
   * Each message passed to post goes to this subject; subscribers receive it through messages.
   */
  private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

  val messages: Observable<T>
    get() = subject

  fun post(message: T) {
    subject.onNext(message)
  }
}
