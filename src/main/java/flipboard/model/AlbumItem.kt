/*
 * Clickable "album" item with title, optional description and images; author fields delegate to
 * author.
 */
package flipboard.model

class AlbumItem<T>(
        core: ItemCore<T>,
        val author: AuthorCore,
        val title: String,
        val description: String?,
        val images: List<ValidImage>,
        sourceUrl: String
) : ValidClickableItem<T>("album", core, sourceUrl), AuthorInterface by author
