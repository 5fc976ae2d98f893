package flipboard.model.flapresponse

class AcceptInviteResponse : FlipboardBaseResponse() {
    /** The board that accepting the invite brought the user, if any. */
    var results: List<flipboard.model.TocSection>? = null

    /** The board was created by accepting the invite. */
    var created: Boolean = false
}
