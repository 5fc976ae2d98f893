package flipboard.model.flapresponse

/**
 * The topic groups a board can be customized with.
 */
class CustomizeBoardResponse : FlipboardBaseResponse() {
    var groups: List<TopicGroup> = emptyList()
}
