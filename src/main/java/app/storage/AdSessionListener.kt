package app.storage

/**
 * Something on screen (a view, or a helper timing one) told when it becomes active (shown to the
 * user) or inactive.
 */
interface AdSessionListener {
    /** Returns the state taken. */
    fun setActive(active: Boolean): Boolean
}
