/*
 * Accepts only user events that are a UserProfileRequest or a BoardRemoved, so an RxJava filter
 * drops every other UserBase event.
 */
package flipboard.activities

import flipboard.service.BoardRemoved
import flipboard.service.UserBase
import flipboard.service.UserProfileRequest
import io.reactivex.rxjava3.functions.Predicate

internal object BoardRemovedFilter : Predicate<UserBase> {
    override fun test(e: UserBase): Boolean {
        return e is UserProfileRequest || e is BoardRemoved
    }
}
