/*
 * YouTube video item whose youtubeUrl becomes the source URL; duration stays null.
 */
package flipboard.model

class VideoYoutubeItem<T>(
    core: ItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String
) : VideoItem<T>(core, youtubeUrl, title, description, image, author)
