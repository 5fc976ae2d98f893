/*
 * Server answer listing the blocked users as section links; the items may be null.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

class BlockedUsersResponse : FlipboardBaseResponse() {
    @JvmField
    var items: List<FeedSectionLink>? = null
}
