package flipboard.service

/**
 * A UserBase tied to one session, carrying nothing more.
 */
class UserScopedTask(user: UserSession) : UserBase(user)
