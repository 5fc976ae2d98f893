package flipboard.service

/**
 * The user's saved profile (name, username, bio, avatar) is in their flipboard account.
 */
class UserProfileUpdated(user: UserSession) : UserBase(user)
