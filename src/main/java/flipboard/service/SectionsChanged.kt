package flipboard.service

/**
 * Event: the session's sections changed (removed, moved or re-sorted); carries an on/off state, off by default.
 */
class SectionsChanged @JvmOverloads constructor(user: UserSession, val enabled: Boolean = false) : UserBase(user)
