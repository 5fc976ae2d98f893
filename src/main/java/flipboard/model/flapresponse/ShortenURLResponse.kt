package flipboard.model.flapresponse

class ShortenURLResponse : FlipboardBaseResponse() {
    /** The short link. */
    var result: String? = null
}
