/*
 * An "audio" item whose URL, title, artist, poster and art feed the playback metadata; author
 * fields delegate to author.
 */
package flipboard.model

class AudioItem<T>(
        core: ItemCore<T>,
        val author: AuthorCore,
        val mediaUrl: String,
        val title: String?,
        val artist: String?,
        val postedBy: String?,
        val description: String?,
        val albumArtImage: ValidImage?
) : ValidItem<T>("audio", core), AuthorInterface by author
