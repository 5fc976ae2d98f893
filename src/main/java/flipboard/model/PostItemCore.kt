package flipboard.model

/**
 * Text and media of an article, shared by posts and roundups.
 */
class PostItemCore<T>(
    val title: String,
    val excerpt: String?,
    val ampUrl: String?,
    val images: List<ValidImage>,
    val videos: List<VideoItem<*>>?
)
