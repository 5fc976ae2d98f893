package flipboard.model.flapresponse

class ShortenSectionResponse : FlipboardBaseResponse() {
    /** The section's short link. */
    var result: String? = null

    /** The section's full link. */
    var permalink: String? = null
}
