/*
 * A UserBase built from a UserSession, with no other state.
 */
package flipboard.service

class UserSyncRequest(user: UserSession) : UserBase(user)
