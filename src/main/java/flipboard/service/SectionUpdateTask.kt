/*
 * UserBase subclass that keeps the Section as a public property alongside the session.
 */
package flipboard.service

class SectionUpdateTask(user: UserSession, val section: Section) : UserBase(user)
