package flipboard.gui.board

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.BaseLayoutView
import flipboard.gui.TopicTagView
import flipboard.gui.board.TopicRowManager.TopicRow.TopicRowItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

/**
 * Manages a list of [TopicInfo] items grouped by rows, and allows toggling their selection.
 *
 * This list supports three mutually exclusive modes: [ListMode.ORIGINAL_LIST] shows the
 * original list; [ListMode.SEARCH_RESULTS] temporarily shows search result topics while
 * keeping the selections made on them; [ListMode.HIDE_ALL] temporarily hides all rows.
 */
class TopicRowManager(
        private val adapter: TopicPickerCloud.TopicPickerAdapter,
        width: Int,
        containerViewResId: Int,
        tagViewResId: Int,
) {
    /**
     * Specifies which list to show.
     */
    private enum class ListMode {
        /**
         * Show the original list of topics
         */
        ORIGINAL_LIST,

        /**
         * Show topics found by search results
         */
        SEARCH_RESULTS,

        /**
         * Hide the original list and return an empty list when being requested for rows
         */
        HIDE_ALL,
    }

    sealed interface TopicRow {
        val type: Int

        companion object

        class HeaderRow : TopicRow {
            override val type: Int
                get() = 1
            val title: String? = null
        }

        class TopicRowItem : TopicRow {
            override val type: Int
                get() = 0
            val topics: MutableList<TopicInfo> = ArrayList(4)
            var usedWidth: Int = 0
        }
    }

    /**
     * The original list of topics.
     */
    private val originalTopics = ArrayList<TopicInfo>()

    /**
     * A quick look-up table to check whether a topic is selected.
     */
    val selectedTopics = HashMap<String, TopicInfo>()

    /**
     * Items in the original list shown on the picker.
     */
    private val displayRows = ArrayList<TopicRow>()
    private val topicRows = ArrayList<TopicRowItem>()

    /**
     * Cache measured widths of topics so we don't measure them more than once.
     */
    private val topicWidths = HashMap<String?, Int>()

    /**
     * Items in the list shown when the picker is in search mode.
     */
    private val searchRows = ArrayList<TopicRow>()

    /**
     * Topics selected while in search mode, that are supposed to be merged to the original list
     * when search ends.
     */
    private val pendingTopics = ArrayList<TopicInfo>()
    private val addedRemoteIds = HashSet<String>()

    private val measureView: TopicTagView
    private val availableWidth: Int
    private var mode: ListMode = ListMode.ORIGINAL_LIST

    init {
        val inflater = LayoutInflater.from(
                FlipboardManager.instance.appContext)

        @SuppressLint("InflateParams")
        val containerView = inflater.inflate(containerViewResId, null) as ViewGroup
        measureView = inflater.inflate(tagViewResId, containerView, false) as TopicTagView

        // The container's horizontal padding is subtracted so rows fit inside it; the container
        // itself is never attached.
        availableWidth = width - containerView.paddingLeft - containerView.paddingRight
    }

    /**
     * Returns a list of items that should be currently show on the list.
     */
    val currentRows: List<TopicRow>
        get() = when (mode) {
            // A new empty list each time, so the original and search rows stay untouched while
            // hidden.
            ListMode.HIDE_ALL -> ArrayList()
            ListMode.ORIGINAL_LIST -> displayRows
            ListMode.SEARCH_RESULTS -> searchRows
        }

    /**
     * Sets the current mode and notifies the adapter that the list has changed.
     */
    private fun setMode(newMode: ListMode) {
        mode = newMode
        adapter.notifyDataSetChanged()
    }

    /**
     * Starting from the beginning of [source], fills as many topics as possible into [row]
     * until either reaching [maxTopics] per row or the next topic would exceed the row's width.
     *
     * Topics that were placed, or that are too wide for any row, are removed from [source].
     *
     * @return `true` if at least one item is successfully inserted to [row].
     */
    private fun fillRow(row: TopicRowItem, source: MutableList<TopicInfo>, maxTopics: Int): Boolean {
        var successful = false
        val iterator = source.iterator()
        val consumed = ArrayList<TopicInfo>()
        while (iterator.hasNext()) {
            val topic = iterator.next()
            val measuredWidth = measureTopicWidth(topic)
            // A topic wider than the whole row is skipped rather than breaking, otherwise it would
            // block every later topic and no row could ever take it.
            if (measuredWidth > availableWidth) {
                // The topic is too large to fit in a single row, don't add it.
                consumed.add(topic)
                continue
            }
            // Stops at the first topic that does not fit instead of looking further, so topics
            // keep their source order across rows.
            val exceeded = (row.topics.size >= maxTopics
                    || row.usedWidth + measuredWidth > availableWidth)

            if (exceeded) {
                break
            } else {
                consumed.add(topic)
                row.topics.add(topic)
                row.usedWidth += measuredWidth
                successful = true
            }
        }
        // Removal happens after the loop so the iterator is never invalidated; oversized topics
        // are dropped here too, so a caller's loop over a non-empty source always shrinks it.
        source.removeAll(consumed)
        return successful
    }

    /**
     * Returns the index of [row] in [displayRows], or -1 if not found.
     */
    private fun indexOfRow(row: TopicRow): Int {
        // Searches from the end because callers look up the last row, which is usually near the
        // end of the list.
        for (i in displayRows.indices.reversed()) {
            if (row === displayRows[i]) {
                return i
            }
        }
        return -1
    }

    /**
     * Measures the width of a [TopicInfo]. Results are cached by title.
     */
    private fun measureTopicWidth(topic: TopicInfo): Int {
        // Keyed by title, so two topics with the same title share one width; the cache is never
        // cleared, so it assumes the tag layout does not change.
        val cached = topicWidths[topic.title]
        if (cached != null) {
            return cached
        }
        measureView.setTopicText(topic.title)
        // Measured unconstrained so the cached width is the tag's natural width, including
        // margins, independent of any row.
        measureView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val width = BaseLayoutView.measureWidth(measureView)
        topicWidths[topic.title] = width
        return width
    }

    /**
     * Removes an item from [originalTopics] that matches the given remote ID.
     */
    private fun removeOriginalTopic(id: String?) {
        if (id == null) {
            return
        }
        val iterator = originalTopics.iterator()
        while (iterator.hasNext()) {
            val topic = iterator.next()
            if (id == topic.remoteid) {
                iterator.remove()
                return
            }
        }
    }

    fun addTopics(topics: List<TopicInfo>?) {
        if (topics == null) {
            return
        }
        val candidates = ArrayList<TopicInfo>()
        for (t in topics) {
            // Skips topics whose remote ID is already in the original list, so adding the same
            // page twice adds nothing.
            if (originalTopics.firstOrNull { it.remoteid == t.remoteid } == null) {
                candidates.add(t)
            }
        }

        val source = candidates.toMutableList()
        originalTopics.addAll(source)

        val selected = source.filter { it.isSelected }
        for (topic in selected) {
            selectedTopics[topic.remoteid] = topic
        }

        // Apply the fill algorithm on the last row to keep rows tidy.
        if (topicRows.isNotEmpty()) {
            val lastRow = topicRows[topicRows.size - 1]
            // Topics that fit in the last row's spare room go there first; e.g. a row holding 2
            // topics can take 2 more before new rows start.
            val updated = fillRow(lastRow, source, 4)
            // Changes made while searching or hidden are not notified per item; setMode later
            // calls notifyDataSetChanged.
            if (updated && mode == ListMode.ORIGINAL_LIST) {
                adapter.notifyItemChanged(indexOfRow(lastRow))
            }
        }

        var itemsAdded = 0
        val oldSize = displayRows.size
        while (source.isNotEmpty()) {
            val row = TopicRowItem()
            // The loop still ends because fillRow removes at least one topic; a row that
            // received no topic is not added.
            if (fillRow(row, source, 4)) {
                topicRows.add(row)
                displayRows.add(row)
                itemsAdded += 1
            }
        }
        if (mode == ListMode.ORIGINAL_LIST) {
            // Called even when itemsAdded is 0.
            adapter.notifyItemRangeInserted(oldSize, itemsAdded)
        }
    }

    fun hideAll() {
        setMode(ListMode.HIDE_ALL)
    }

    fun toggleTopic(topic: TopicInfo): Boolean {
        if (topic.isQuasiTopic) {
            return false
        }
        // Selection is keyed by remote ID, so a search result object and the original list object
        // for the same topic count as one.
        return if (selectedTopics.containsKey(topic.remoteid)) {
            selectedTopics.remove(topic.remoteid)
            if (mode == ListMode.SEARCH_RESULTS) {
                // In search mode the selection is also recorded so it can be moved into the
                // original list when search ends.
                pendingTopics.remove(topic)
            }
            false
        } else {
            selectedTopics[topic.remoteid] = topic
            if (mode == ListMode.SEARCH_RESULTS) {
                pendingTopics.add(topic)
            }
            true
        }
    }

    fun restoreOriginalList() {
        if (pendingTopics.isNotEmpty()) {
            for (t in pendingTopics) {
                // Records IDs moved to the front; nothing here reads this set.
                addedRemoteIds.add(t.remoteid)
                removeOriginalTopic(t.remoteid)
            }

            // Topics picked during search go to the top; any older copy with the same ID was
            // removed just before, so none appears twice.
            originalTopics.addAll(0, pendingTopics)

            // All rows are rebuilt because inserting at the front shifts every topic; the full
            // notifyDataSetChanged in setMode covers this.
            topicRows.clear()
            displayRows.clear()
            val source = ArrayList(originalTopics)
            while (source.isNotEmpty()) {
                val row = TopicRowItem()
                if (fillRow(row, source, 4)) {
                    topicRows.add(row)
                    displayRows.add(row)
                }
            }
            pendingTopics.clear()
        }
        searchRows.clear()
        setMode(ListMode.ORIGINAL_LIST)
    }

    fun showSearchResults(searchResults: List<TopicInfo>) {
        val source = ArrayList(searchResults)

        // Auto-select the topics if they are in the current selected list.
        val selected = ArrayList<TopicInfo>()
        for (t in source) {
            if (selectedTopics.containsKey(t.remoteid)) {
                selected.add(t)
            }
        }

        for (t in selected) {
            // Marks search result objects as selected so they render selected; this mutates the
            // caller's TopicInfo objects.
            t.isSelected = true
        }

        searchRows.clear()
        while (source.isNotEmpty()) {
            val row = TopicRowItem()
            // A limit of 1 gives each search result its own row.
            if (fillRow(row, source, 1)) { // don't allow row fill mechanism for search results.
                searchRows.add(row)
            }
        }

        setMode(ListMode.SEARCH_RESULTS)
    }
}
