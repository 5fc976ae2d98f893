package flipboard.model

/**
 * The server's counters about the user, kept as sent; compared to tell whether they changed.
 */
class UserStatistics : HashMap<String, Any?>()
