package flipboard.model.flapresponse

/** The API access token the server issued for the user, with the token that renews it. */
class ApiTokenResponse : FlipboardBaseResponse() {
    var access_token: String? = null
    var refresh_token: String? = null
}
