package flipboard.service

/**
 * A UserBase telling that the board with [boardRemoteId] was removed from the user's boards.
 */
class BoardRemoved(user: UserSession, val boardRemoteId: String) : UserBase(user)
