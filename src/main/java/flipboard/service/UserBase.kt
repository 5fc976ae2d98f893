/*
 * A sealed base class that stores the UserSession it was given.
 */
package flipboard.service

sealed class UserBase(val user: UserSession)
