package flipboard.model.flapresponse

class ShortenSectionResponse : FlipboardBaseResponse() {
    /** The short link. */
    var result: String? = null
    /** The invite the link carries, when it was made as an invite. */
    var inviteToken: String? = null
    /** The section's full link. */
    var permalink: String? = null
}
