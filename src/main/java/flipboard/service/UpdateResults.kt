/*
 * Mutable result holder for a revision number and a new-user-id flag, which default to zero and
 * false.
 */
package flipboard.service

internal data class UpdateResults(var discoveredNewRevision: Int = 0, var foundNewUserId: Boolean = false)
