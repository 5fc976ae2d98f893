/*
 * An IllegalStateException subtype that takes only a message.
 */
package flipboard.service

class InvalidStateException(message:String) : IllegalStateException(message)
