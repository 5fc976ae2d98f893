/*
 * A tracker user returned by searchUsers, with avatar URLs keyed by size.
 */
package flipboard.jira.model

import app.store.JsonModel

internal class User(
        val accountId: String,
        val displayName: String,
        val avatarUrls: Map<String, String> = emptyMap()
) : JsonModel() {

    companion object {
        const val AVATAR_SIZE_PX = 48
        /**
         * Evaluates to "48x48", the avatarUrls key for the 48-pixel avatar.
         */
        const val AVATAR_URL_KEY_48x48 = "${AVATAR_SIZE_PX}x$AVATAR_SIZE_PX"
    }
}
