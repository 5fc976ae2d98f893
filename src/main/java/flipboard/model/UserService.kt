/*
 * Stores a user's profile on one service as a JSON model, and exposes the profile image as a
 * settable URL.
 */
package flipboard.model

import app.store.JsonModel

data class UserService(
    val email: String? = null,
    var name: String? = null,
    val profileURL: String? = null,
    val remoteid: String?,
    var screenname: String? = null,
    val service: String? = null,
    val userid: String? = null,
    val subscriptionLevel: String?,
    val subscriptionLevelDisplayName: String?,
    var confirmedEmail: Boolean = false,
    val createdTime: Long = 0L,
    val cookies: List<Cookie>?,
    var profileImage: Image? = null,
    val profileSection: FeedSection?,
    /**
     * True if this profile can be subscribed to
     */
    var allowedToSubscribe: Boolean = true,
    var description: String? = null,
    val links: List<WebLink>?
) : JsonModel() {
    /**
     * No backing field; each read goes through profileImage.
     */
    var profileImageUrl: String?
        get() = profileImage?.image
        set(value) {
            // Null or blank input clears profileImage; otherwise a fresh Image holding only this
            // URL replaces it.
            profileImage = if (value?.isNotBlank() == true) Image(null, value, null, null, null, null) else null
        }
}
