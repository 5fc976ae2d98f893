package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/**
 * Local topics near the user; defaultLocations says the server fell back to its default list.
 */
class NearbyLocationResponse : FlipboardBaseResponse() {
    var results: List<TopicInfo> = emptyList()
    var defaultLocations: Boolean = false
}
