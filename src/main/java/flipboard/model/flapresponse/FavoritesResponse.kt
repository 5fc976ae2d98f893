package flipboard.model.flapresponse

import flipboard.model.FeedSection

/**
 * The user's favorite sections with the version of that list.
 */
class FavoritesResponse : FlipboardBaseResponse() {
    var results: List<FeedSection>? = null
    var version: Int = 0
}
