/*
 * A UserBase built from a UserSession, with no other state.
 */
package flipboard.service

class UserProfileRequest(user: UserSession) : UserBase(user)
