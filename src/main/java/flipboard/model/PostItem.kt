/*
 * A clickable post item: author properties delegate to its AuthorCore, while title, excerpt and
 * images are read from its PostItemCore.
 */
package flipboard.model

class PostItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val author: AuthorCore,
    val postItemCore: PostItemCore<T>
) : ValidClickableItem<T>(ValidItem.TYPE_POST, core, sourceUrl), AuthorInterface by author {
    val title: String
        get() = postItemCore.title
    val excerpt: String?
        get() = postItemCore.excerpt
    val images: List<ValidImage>
        get() = postItemCore.images
}
