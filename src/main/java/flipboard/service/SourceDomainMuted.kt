/*
 * Subclass of UserBase that only passes its UserSession up.
 */
package flipboard.service

class SourceDomainMuted(user: UserSession) : UserBase(user)
