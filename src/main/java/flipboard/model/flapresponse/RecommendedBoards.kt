package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/**
 * Boards suggested for the user and picked by the editors.
 */
class RecommendedBoards : FlipboardBaseResponse() {
    var recommendedResults: List<TopicInfo>? = null
    var editorialResults: List<TopicInfo>? = null

    /**
     * Worth keeping only when it suggests something.
     */
    fun isValid(): Boolean = !recommendedResults.isNullOrEmpty() || !editorialResults.isNullOrEmpty()
}
