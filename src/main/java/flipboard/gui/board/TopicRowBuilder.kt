package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.gui.BaseLayoutView
import flipboard.model.TopicInfo

/**
 * Packs topics into rows whose summed tag widths stay within the tag row's available width, with
 * at most capacity topics per row.
 */
class TopicRowBuilder(context: Context, private val capacity: Int) {
    private val tagViews = TopicTagRowView(context, capacity)

    // A single view reused to measure the width of each topic tag
    private val measureView = tagViews.topicTagViews[0]

    sealed class Row(val viewType: Int){
        class TopicRow(capacity: Int) : Row(0){
            val topics = ArrayList<TopicInfo>(capacity)
            var width : Int = 0
        }
        class PlaceholderRow() : Row(1)
    }

    private val loadingRows = listOf(Row.PlaceholderRow())
    private val rows = mutableListOf<Row>()
    private var state : ListState = ListState.TOPICS_LIST

    /**
     * Greedily fills one row with as many topics as fit into the available width.
     * Topics placed in the row and topics too wide for any row are removed from [topics].
     */
    private fun buildRow(topics: MutableList<TopicInfo>) : Row.TopicRow {
        val row = Row.TopicRow(capacity)
        val usedTopics : MutableList<TopicInfo> = ArrayList()

        for (topic in topics) {
            // Stops filling once the row holds capacity topics; the rest stay in the list for the
            // next row.
            if(row.topics.size>=capacity) break
            val topicTitle = topic.title
            measureView.setTopicText(topicTitle)
            measureView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val topicWidth = BaseLayoutView.measureWidth(measureView)
            // Can this topic itself ever fit?
            if(topicWidth > tagViews.totalAvailableWidthForTopicTagViews){
                // too big, skip it
                usedTopics.add(topic)
                continue
            }
            val newWidth = row.width + topicWidth
            // The first topic that doesn't fit ends the row; later, narrower topics are not tried
            // here, so the original order is kept across rows.
            if(newWidth > tagViews.totalAvailableWidthForTopicTagViews){
                // will be too long to fit -> finish the row, keep the topic for a later row
                break
            } else {
                usedTopics.add(topic)
                row.topics.add(topic)
                row.width  = newWidth
            }
        }
        // Removes the placed and dropped topics so that the caller's loop shrinks the list on
        // every pass.
        topics.removeAll(usedTopics)
        return row
    }
    /**
     * LOADING shows one placeholder row, HIDE_ALL shows nothing, and TOPICS_LIST shows the built
     * rows; rows stay kept while hidden.
     */
    val rows_get : List<Row>
        get() = when(state){
            ListState.LOADING ->{
                loadingRows
            }
            ListState.HIDE_ALL ->{
                emptyList()
            } else ->{
                rows
            }
    }
    fun setState(e : ListState){
        this.state = e
    }
    fun addTopics(topics: List<TopicInfo>) {
        val remainingUnsorted = topics.toMutableList()
        // Terminates because every buildRow call removes at least one topic: the first topic
        // either fits an empty row or is dropped as too wide.
        while(!remainingUnsorted.isEmpty()){
            val newRow = buildRow(remainingUnsorted)
            if(newRow.topics.isNotEmpty()) rows.add(newRow)
        }
    }

    enum class ListState {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }
}
