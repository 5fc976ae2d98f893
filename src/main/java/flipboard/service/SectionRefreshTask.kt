/*
 * SectionRequest subclass with no members of its own; it passes the session and the section to its
 * parent.
 */
package flipboard.service

class SectionRefreshTask(user: UserSession, section: Section) : SectionRequest(user, section)
