package flipboard.model.flapresponse

import flipboard.model.Commentary

class ContributorsResponse : FlipboardBaseResponse() {
    var contributors: MutableList<Commentary>? = null
}
