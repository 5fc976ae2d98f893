/*
 * Holds brand-safety tag, keyword and adjacent-topic sets, plus shared regexes for splitting on
 * whitespace and trimming edge punctuation.
 */
package flipboard.gui.board

data class BrandSafetyTargetingKeys(val tags: Set<String>,
                                    val keywords: Set<String>,
                                    val adjacentTopics: Set<String>) {
    companion object {
        val WHITESPACE_REGEX = "\\s+".toRegex()
        val SURROUNDING_PUNCTUATION_REGEX = "^[^\\w]+|[^\\w]+$|['’]+s$".toRegex()
    }
}
