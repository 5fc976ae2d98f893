package flipboard.service

/**
 * Adds nothing to UserBase; it only passes the session on.
 */
class UserJobOne(user: UserSession) : UserBase(user)
