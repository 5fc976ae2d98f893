/*
 * Event with the current and previous sessions plus the current token, which may be null.
 */
package flipboard.fcm

import flipboard.service.UserSession

class UserChangeEvent(current: UserSession, previous: UserSession?, token: String?) : FcmEvent()
