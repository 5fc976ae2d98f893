package app.events

import h.a.a.b.o_2
import h.a.a.k.b
import h.a.a.k.e_2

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
  private val subject: e_2<T> = b.V0<T>().T0()

  val messages: o_2<T>
    get() = subject

  fun post(message: T) {
    subject.g(message)
  }
}
