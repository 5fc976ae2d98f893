package flipboard.model

/**
 * A post that comes with similar stories from other sources.
 */
class RoundupItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val postItemCore: PostItemCore<T>,
    sourceUrl: String
) : ValidClickableItem<T>(ValidItem.TYPE_POST, core, sourceUrl), AuthorInterface by author
