/*
 * Holds an author's display name, section link, image and username as plain values, and returns
 * each unchanged through AuthorInterface.
 */
package flipboard.model

data class AuthorCore(
    val displayName: String?,
    val link: ValidSectionLink?,
    val image: ValidImage?,
    val username: String?
) : AuthorInterface {
    override val authorDisplayName: String?
        get() = displayName
    override val authorSectionLink: ValidSectionLink?
        get() = link
    override val authorImage: ValidImage?
        get() = image
    override val authorUsername: String?
        get() = username
}
