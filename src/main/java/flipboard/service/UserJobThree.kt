package flipboard.service

/**
 * Adds nothing to UserBase; it only passes the session on.
 */
class UserJobThree(user: UserSession) : UserBase(user)
