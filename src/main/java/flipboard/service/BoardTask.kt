/*
 * UserBase subclass that carries a board's remote id alongside the user session.
 */
package flipboard.service

class BoardTask(user: UserSession, val boardRemoteId: String) : UserBase(user)
