/*
 * Pairs a UserSession with a magazine's remote id.
 */
package flipboard.service

class MagazineRequest(user: UserSession, val magazineRemoteId: String) : UserBase(user)
