/*
 * Sealed base that takes a flag in its constructor but stores no property from it.
 */
package flipboard.service

sealed class FlaggedData(flagged: Boolean)
