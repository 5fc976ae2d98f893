/*
 * Read-only author details: display name, section link, image and username.
 */
package flipboard.model

interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}
