/*
 * Pairs a UserSession with a Section, a root topic id and a nullable title.
 */
package flipboard.service

class TopicSectionRequest(user: UserSession, val section: Section,
                          val rootTopicId: String, val title: String?) : UserBase(user)
