/*
 * Video item that adds a direct videoUrl and passes the source URL and duration on to VideoItem
 * unchanged.
 */
package flipboard.model

class VideoUrlItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    duration: Long?,
    val videoUrl: String
) : VideoItem<T>(core, sourceUrl, title, description, image, author, duration)
