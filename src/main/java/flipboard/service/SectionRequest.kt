/*
 * Pairs a UserSession with a Section; open, so it can be subclassed.
 */
package flipboard.service

open class SectionRequest(user: UserSession, val section: Section) : UserBase(user)
