/*
 * A clickable image item whose author properties all come from the AuthorCore passed in.
 */
package flipboard.model

class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val image: ValidImage,
    val title: String?,
    val author: AuthorCore,
    val adMetricValues: ValidAdMetrics?
) : ValidClickableItem<T>(ValidItem.TYPE_IMAGE, core, sourceUrl), AuthorInterface by author
