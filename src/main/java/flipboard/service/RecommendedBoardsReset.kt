/*
 * Subclass of UserBase that only passes its UserSession up.
 */
package flipboard.service

class RecommendedBoardsReset(user: UserSession) : UserBase(user)
