/*
 * Subclass of UserBase that only passes its UserSession up.
 */
package flipboard.service

class LocalCountsChanged(user: UserSession) : UserBase(user)
