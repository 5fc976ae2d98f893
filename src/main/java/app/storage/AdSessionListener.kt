package app.storage

/**
 * A view that starts or stops its own work when it becomes the visible, active page or leaves it.
 */
interface AdSessionListener {
    /**
     * Returns the active state the view took.
     */
    fun setActive(active: Boolean): Boolean
}
