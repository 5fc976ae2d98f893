package flipboard.service

import app.store.JsonHelper
import flipboard.model.UserService

/**
 * A service account of a user, the app's own ("flipboard") or a linked one, as the server
 * describes it in [userService]; kept in the accounts table.
 */
class Account(var userService: UserService, var metadata: Meta = Meta()) {
    /** The local state of an account; [modified] marks changes that are not stored yet. */
    class Meta {
        @JvmField
        var modified = false
        var token: String? = null
    }

    /** Reads the account from the current row of [row]'s accounts query. */
    constructor(user: UserSession, row: TableTransaction) : this(
        JsonHelper.fromBytes(row.getBlob("descriptor"), UserService::class.java),
        row.getBlob("metaData")?.let { JsonHelper.fromBytes(it, Meta::class.java) } ?: Meta()
    ) {
        id = row.getLong("id").toInt()
    }

    var id = -1

    val service: String
        get() = userService.service.orEmpty()

    /** The key of the user's accounts, "service:userid", the form the user's account sync compares. */
    val key: String?
        get() = "$service:${userService.userid}"

    val username: String?
        get() = userService.screenname

    var name: String?
        get() = userService.name
        set(value) { userService.name = value }

    val imageUrl: String?
        get() = userService.profileImageUrl

    val token: String?
        get() = metadata.token

    /** Subscribed to the service: the server names a subscription level. */
    val isSubscribed: Boolean
        get() = userService.subscriptionLevel != null

    /** Entitled to the service's content: a subscription level that the server names for display. */
    val isEntitled: Boolean
        get() = isSubscribed && userService.subscriptionLevelDisplayName != null

    /** Whether this is the account of [userId] on [service]. */
    fun matches(service: String?, userId: String?) = service == this.service && userId == userService.userid

    override fun equals(other: Any?) = other is Account && other.id == id && other.userService == userService

    override fun hashCode() = userService.hashCode()

    companion object {
        /** A partner's service: its content may be behind the partner's paywall. */
        @JvmStatic
        fun isPartnerService(service: String?) = service != null && FlipboardManager.instance.getConfigService(service).isSubscriptionService
    }

    override fun toString() = "Account($service:$username, id=$id)"
}
