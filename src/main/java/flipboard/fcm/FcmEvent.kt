/*
 * Sealed base type for events that FcmManager emits to its subject.
 */
package flipboard.fcm

sealed class FcmEvent
