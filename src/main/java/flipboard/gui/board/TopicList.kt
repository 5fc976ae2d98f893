package flipboard.gui.board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of a topic list: topics are grouped into rows of at most topicsPerRow; the state
 * decides whether the rows, a single loading row or nothing is shown.
 */
class TopicList(context: Context, private val topicsPerRow: Int) {
    enum class ListState { HIDE_ALL, LOADING, TOPICS_LIST }

    sealed class Row(val viewType: Int) {
        class Topic(val topics: List<TopicInfo>) : Row(0)
        object Loading : Row(1)
    }

    private val topicRows = mutableListOf<Row.Topic>()

    var state = ListState.HIDE_ALL

    val rows: List<Row>
        get() = when (state) {
            ListState.HIDE_ALL -> emptyList()
            ListState.LOADING -> listOf(Row.Loading)
            ListState.TOPICS_LIST -> topicRows
        }

    /** Appends the topics, filling the last row before starting new ones. */
    fun addTopics(topics: List<TopicInfo>) {
        val last = topicRows.lastOrNull()?.takeIf { it.topics.size < topicsPerRow }
        val pending = (last?.topics ?: emptyList()) + topics
        if (last != null) topicRows.removeAt(topicRows.size - 1)
        pending.chunked(topicsPerRow).mapTo(topicRows) { Row.Topic(it) }
    }
}
