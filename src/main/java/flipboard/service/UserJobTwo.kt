package flipboard.service

/**
 * Adds nothing to UserBase; it only passes the session on.
 */
class UserJobTwo(user: UserSession) : UserBase(user)
