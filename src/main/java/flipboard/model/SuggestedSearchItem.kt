package flipboard.model

/**
 * A row of the search suggestions: a header or a search text, recent or trending.
 */
class SuggestedSearchItem(
    val itemText: String,
    val isHeaderTitle: Boolean,
    val type: Int
) {
    companion object {
        const val TYPE_RECENT = 0
        const val TYPE_TRENDING = 1
    }
}
