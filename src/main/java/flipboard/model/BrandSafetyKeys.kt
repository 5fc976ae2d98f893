package flipboard.model

import app.store.JsonModel
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * What an advertiser doesn't want its ad next to: words (per language) and source domains.
 */
class BrandSafetyKeys : JsonModel() {
    var domains: List<String> = emptyList()
    var keywords: Map<String, List<String>> = emptyMap()

    @Transient
    private val patterns = ConcurrentHashMap<String, Pattern>()

    /**
     * A pattern finding any of the language's words as a whole word, ignoring case; null when the
     * language has none.
     */
    fun getRegexForLanguage(language: String): Pattern? {
        val words = keywords[language]?.takeIf { it.isNotEmpty() } ?: return null
        return patterns.getOrPut(language) {
            Pattern.compile(words.joinToString("|", "\\b(?:", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
        }
    }
}
