package flipboard.model.flapresponse

import flipboard.model.Commentary

class ContributorsResponse : FlipboardBaseResponse() {
    var contributors: MutableList<Commentary>? = null

    /** The key of the next page; none after the last one. */
    var pageKey: String? = null
}
