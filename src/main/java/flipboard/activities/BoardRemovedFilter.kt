package flipboard.activities

import flipboard.service.BoardRemoved
import flipboard.service.UserBase
import flipboard.service.UserProfileRequest
import h.a.a.e.g_2

internal object BoardRemovedFilter : g_2<UserBase> {
    /**
     * Lets through only profile requests and board removals.
     */
    override fun a(e: UserBase): Boolean {
        return e is UserProfileRequest || e is BoardRemoved
    }
}
