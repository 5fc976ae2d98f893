package flipboard.service

/**
 * Event carrying a session and an on/off state, off by default.
 */
class UserWithFlag @JvmOverloads constructor(user: UserSession, val enabled: Boolean = false) : UserBase(user)
