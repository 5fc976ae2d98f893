package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * One page of users; pageKey asks for the next page and is null on the last one.
 */
class UserListResult : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
