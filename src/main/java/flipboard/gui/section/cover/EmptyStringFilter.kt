package flipboard.gui.section.cover

/**
 * Metric filter that returns false for every string.
 */
internal object EmptyStringFilter : (String?) -> Boolean {
    /**
     * Rejects every string, whether or not it is empty.
     */
    override operator fun invoke(s: String?) = false
}
