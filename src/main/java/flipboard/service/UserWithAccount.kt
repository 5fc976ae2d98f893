/*
 * Wraps a UserSession in UserBase and also exposes its Account.
 */
package flipboard.service

class UserWithAccount(user: UserSession, val account: Account) : UserBase(user)
