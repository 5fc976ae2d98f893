/*
 * Base video item that fixes the type to TYPE_VIDEO and delegates every AuthorInterface member to
 * author. duration defaults to null.
 */
package flipboard.model

abstract class VideoItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val description: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val duration: Long? = null
) : ValidClickableItem<T>(ValidItem.TYPE_VIDEO, core, sourceUrl), AuthorInterface by author
