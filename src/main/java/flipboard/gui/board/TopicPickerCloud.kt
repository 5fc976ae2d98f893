/*
 * Shows topics as a vertical list of header rows and rows of up to four topic tags. The rows are
 * read from a TopicRowManager that initTopicPicker creates and hands this view's adapter. Until
 * initTopicPicker runs, topicPickerList is null, so setTopics, clearTopicPicker, resetTopicPicker
 * and showSearchResults do nothing and return null, and the adapter reports no rows. Tapping a tag
 * toggles that topic through the manager and tells onSelectedTopicsChangedListener.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

class TopicPickerCloud(
        context: Context,
        attrs: AttributeSet?
) : RecyclerView(context, attrs) {
    /**
     * Holds the remoteid of every topic bound to a tag view. Nothing here ever removes entries,
     * and a topic shown twice is stored once.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    private val adapter: TopicPickerAdapter
    /**
     * The layout for topic rows in onCreateViewHolder. It stays 0 until initTopicPicker sets it.
     */
    var topicRowLayoutResId = 0

    var topicPickerList: TopicRowManager? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    private var onTouchListener: OnTouchListener? = null

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        adapter = TopicPickerAdapter()
    }

    /**
     * Topics whose title is null or blank are dropped before they reach the manager.
     */
    fun setTopics(topics: List<TopicInfo>) = topicPickerList?.addTopics(topics.filter { !it.title.isNullOrBlank() })

    fun clearTopicPicker() = topicPickerList?.hideAll()

    fun initTopicPicker(maxTopicRowWidth: Int, @LayoutRes topicRowLayoutResId: Int, @LayoutRes topicTagViewLayoutResId: Int) {
        this.topicRowLayoutResId = topicRowLayoutResId

        topicPickerList = TopicRowManager(adapter, maxTopicRowWidth, topicRowLayoutResId, topicTagViewLayoutResId)

        setAdapter(adapter)
    }

    // Refreshes whatever adapter is currently attached to the view
    fun refreshAdapter() = super.getAdapter()?.notifyDataSetChanged()

    fun resetTopicPicker() = topicPickerList?.restoreOriginalList()

    /**
     * Takes topics marked selected after they were added into the selection, and redraws the rows.
     */
    fun syncSelectedTopics() {
        // Copies each topic marked selected in the current rows into selectedTopics, keyed by
        // remoteid, replacing any entry with the same key. Topics that are no longer selected are
        // not removed from the map.
        topicPickerList?.let { list ->
            list.currentRows.filterIsInstance<TopicRowManager.TopicRow.TopicRowItem>().flatMap { it.topics }.filter { it.isSelected }.forEach { list.selectedTopics[it.remoteid] = it }
        }
        refreshAdapter()
    }

    fun showSearchResults(searchResults: List<TopicInfo>) = topicPickerList?.showSearchResults(searchResults)

    inner class TopicPickerAdapter : Adapter<RecyclerView.ViewHolder>() {
        // Reports zero rows when no manager exists yet, so nothing is bound before
        // initTopicPicker.
        override fun getItemCount() = topicPickerList?.currentRows?.size ?: 0

        // Uses type 0, which is a topic row, when there is no manager.
        override fun getItemViewType(position: Int) = topicPickerList?.currentRows?.get(position)?.type ?: 0

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            topicPickerList?.let { topicPickerList ->
                // View type 1 is the header row
                if (getItemViewType(position) == 1) {
                    (viewHolder as HeaderRowViewHolder).headerRowTextView.text = (topicPickerList.currentRows[position] as TopicRowManager.TopicRow.HeaderRow).title
                } else {
                    val topicRowViewHolder = viewHolder as TopicRowViewHolder
                    topicRowViewHolder.bindTopicRow(topicPickerList.currentRows[position] as TopicRowManager.TopicRow.TopicRowItem)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val view = LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.topic_picker_header_row, parent, false)
                HeaderRowViewHolder(view)
            } else {
                // This layout must contain the four topic tag view ids, because TopicRowViewHolder
                // looks all of them up when it is built.
                val row = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                TopicRowViewHolder(row, itemClickListener)
            }
        }

        // A tag's tag holds the TopicInfo set in bindTopicRow. The value toggleTopic returns
        // becomes the topic's isSelected, and the listener receives the manager's selectedTopics
        // map as it stands after the toggle.
        private val itemClickListener = OnClickListener { v ->
            topicPickerList?.let { topicPickerList ->
                val topic = v.tag as TopicInfo
                topic.isSelected = topicPickerList.toggleTopic(topic)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(topicPickerList.selectedTopics, topic, topic.isSelected)
                v.isSelected = topic.isSelected
            }
        }
    }

    inner class HeaderRowViewHolder(itemView: View) : ViewHolder(itemView) {
        val headerRowTextView: FLTextView by lazy {
            itemView.findViewById(AppResources.IdRes.header_row_text)
        }
    }

    /**
     * The row view holder.
     */
    inner class TopicRowViewHolder(
            itemView: View,
            onClickListener: OnClickListener
    ) : ViewHolder(itemView) {

        /**
         * This is lazy, but the init block reads it at once, so all four lookups run when the
         * holder is constructed.
         */
        private val topicTagViews: List<TopicTagView> by lazy {
           listOf<TopicTagView>(
                   itemView.findViewById(AppResources.IdRes.topic_tag_view_1),
                   itemView.findViewById(AppResources.IdRes.topic_tag_view_2),
                   itemView.findViewById(AppResources.IdRes.topic_tag_view_3),
                   itemView.findViewById(AppResources.IdRes.topic_tag_view_4)
           )
        }

        init {
            topicTagViews.forEach{ topicTagView ->
                topicTagView.setOnClickListener(onClickListener)
                topicTagView.touchScalingEnabled = true
            }
        }

        /**
         * Binds and displays a row of topics (hiding the tag views that have no topic).
         */
        fun bindTopicRow(topicRow: TopicRowManager.TopicRow.TopicRowItem) {
            val topics = topicRow.topics
            // Each tag view is filled from the topic at the same index. For a row with 2 topics,
            // views 0 and 1 are shown and views 2 and 3 are set to GONE. Topics past the fourth
            // get no view.
            topicTagViews.forEachIndexed{ i, topicTagView ->
                if (i < topics.size) {
                    val topic = topics[i]
                    shownTopicsSet.add(topic.remoteid)
                    topicTagView.tag = topic
                    topicTagView.setTopicText(topic.title)
                    topicTagView.isSelected = topic.isSelected
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, latest: TopicInfo, selected: Boolean)
    }

    /**
     * The stored listener sees each event before normal dispatch. Its return value is ignored, so
     * it cannot consume the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The listener is kept here instead of being passed to the superclass, so only
     * dispatchTouchEvent calls it.
     */
    override fun setOnTouchListener(l: OnTouchListener) {
        onTouchListener = l
    }
}
