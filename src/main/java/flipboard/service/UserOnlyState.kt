/*
 * Wraps a UserSession in UserBase without attaching any account.
 */
package flipboard.service

class UserOnlyState(user: UserSession) : UserBase(user)
