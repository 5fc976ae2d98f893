/*
 * Passes a UserSession and a Section to the SectionRequest constructor and adds no members of its
 * own.
 */
package flipboard.service

class UserSectionItem(
        user: UserSession,
        section: Section
) : SectionRequest(user, section)
