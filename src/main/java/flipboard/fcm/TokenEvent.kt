/*
 * Event carrying a newly issued FCM token for the event-stream path.
 */
package flipboard.fcm

class TokenEvent(token: String) : FcmEvent()
