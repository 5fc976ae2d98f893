package flipboard.util

/** What a brand-safety scan of one text found: the unsafe keyword, or none. */
open class SourceItem(val keyword: String?)

/** The scan found [keyword]. */
class KeywordItem(keyword: String) : SourceItem(keyword)

/** The scan found no unsafe keyword. */
class NoKeywordItem : SourceItem(null)
