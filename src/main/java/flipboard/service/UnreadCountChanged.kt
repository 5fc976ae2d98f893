package flipboard.service

/**
 * Event: the session's unread notification count changed.
 */
class UnreadCountChanged(user: UserSession) : UserBase(user)
