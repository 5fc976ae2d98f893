package flipboard.model.flapresponse

/**
 * Whether the username asked about can be taken.
 */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available: Boolean = false
}
