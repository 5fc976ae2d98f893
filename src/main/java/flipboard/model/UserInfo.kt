package flipboard.model

import app.store.JsonModel
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The server's answer about the signed-in user (to login, connect, userInfo and profile changes),
 * and the user a feed's userMetadata item carries: the accounts, magazines and state.
 */
class UserInfo : FlipboardBaseResponse() {
    var userid: Long = 0
    @JvmField
    var privateProfile: Boolean = false
    @JvmField
    var myServices: List<UserService> = emptyList()
    @JvmField
    var magazines: List<Magazine> = emptyList()
    /**
     * The user's state when it is newer than the revision asked about; a UserState is built from it.
     */
    @JvmField
    var state: UserState.State? = null
    @JvmField
    var userState: UserStatistics? = null
    var stateRevisions: StateRevisions? = null
    var experiments: Map<String, Any?> = emptyMap()
    /**
     * Set when the answer wraps the user instead of carrying its fields itself.
     */
    var userInfo: UserInfo? = null

    /**
     * The user this answer is about.
     */
    fun get(): UserInfo = userInfo ?: this

    /**
     * True when the answer names no user.
     */
    fun empty(): Boolean = userid == 0L

    /**
     * The server's current revision of each part of the user's data.
     */
    class StateRevisions : JsonModel() {
        var user: String? = null
    }
}
