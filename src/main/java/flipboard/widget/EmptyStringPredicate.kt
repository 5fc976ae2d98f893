package flipboard.widget

/**
 * Returns `true` if the given string is `null` or has zero length.
 */
internal object EmptyStringPredicate : (String?) -> Boolean {
    /**
     * Used to drop missing or empty author names.
     */
    override fun invoke(text: String?): Boolean {
        return text.isNullOrEmpty()
    }
}
