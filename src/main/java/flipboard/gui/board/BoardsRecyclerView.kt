/*
 * Shows a vertical list that mixes section headers with board rows, filled through setBoards and
 * drawn by the inner BoardAdapter. The adapter picks a header or topic row for each item from its
 * runtime type. The nested TopicInfo subclasses mark headers, custom boards and search results,
 * and each one changes the title color or subtitle chosen when its row is bound. Tapping a topic
 * row passes the board bound to it to onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.util.StringFormatter
import app.util.getThemeColor
import app.util.setTextAndVisibility

import flipboard.gui.SpacingItemDecoration
import flipboard.gui.bindColorFromView
import flipboard.gui.bindDimenFromView
import flipboard.gui.bindStringFromView
import flipboard.gui.bindViewFromHolder
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

import app.AppResources.ColorIds
import app.AppResources.ColorRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.ResIds
import app.AppResources.StringRes

class BoardsRecyclerView : RecyclerView {
    private val followersFormat: String by bindStringFromView(StringRes.followersFormat)
    private val withOneAndMoreFormat: String by bindStringFromView(StringRes.withOneAndMoreFormat)
    private val withTwoAndMoreFormat: String by bindStringFromView(StringRes.withTwoAndMoreFormat)
    private val marginBetweenGroups: Int by bindDimenFromView(ResIds.marginBetweenGroups)
    private val defaultHeaderColor: Int by bindColorFromView(ColorRes.defaultHeaderColor)
    /**
     * These three theme colors are read once, when the view is built, so a theme change after
     * construction does not reach rows bound later.
     */
    private val boardColor: Int = context.getThemeColor(ColorIds.boardColor)
    private val relatedResultColor: Int = context.getThemeColor(ColorIds.relatedResultColor)
    private val relatedResultTopicColor: Int = context.getThemeColor(ColorIds.relatedResultTopicColor)

    private val adapter = BoardAdapter()

    private var boards: List<TopicInfo> = listOf()
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    /**
     * This two-argument constructor is the only one, so the view is built from layout XML or with
     * explicit attributes. setHasFixedSize means the view's own size does not change when the
     * adapter contents change.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(SpacingItemDecoration(RecyclerView.VERTICAL, resources.getDimensionPixelSize(ResIds.itemSpacing)))
        overScrollMode = View.OVER_SCROLL_NEVER
        setAdapter(adapter)
    }

    /**
     * The list reference is kept as given, not copied. notifyDataSetChanged rebinds every row, so
     * changes show only after this call.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        this.boards = boardsList
        adapter.notifyDataSetChanged()
    }

    /**
     * A header row. Setting isRelatedResult switches its title to the related-result color.
     */
    class HeaderInfo constructor(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * colorResId is a theme attribute, not a color value. It is resolved with getThemeColor each
     * time the row is bound and defaults to the board color.
     */
    class CustomBoardInfo constructor(title: String, var colorResId: Int = ColorIds.boardColor) : TopicInfo() {
        init {
            this.title = title
        }
    }

    class SearchResultTopicInfo constructor(val isRelatedResult: Boolean) : TopicInfo()

    inner class BoardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val itemViewType = 1

        override fun getItemCount() = boards.size

        /**
         * Only HeaderInfo gets the header type. CustomBoardInfo, SearchResultTopicInfo and plain
         * TopicInfo all use the topic row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (boards[position] is HeaderInfo) headerViewType else itemViewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                // The cast holds because onCreateViewHolder builds a HeaderViewHolder only for the
                // header type, and getItemViewType gives that type only to HeaderInfo.
                holder is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                holder is TopicViewHolder -> holder.bind(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                headerViewType -> HeaderViewHolder(parent)
                else -> TopicViewHolder(parent)
            }
        }
    }

    private inner class TopicViewHolder constructor(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.boardsItem, parent, false)) {
        private val titleTextView: TextView by bindViewFromHolder(IdRes.boardTitle)
        private val subtitleTextView: TextView by bindViewFromHolder(IdRes.boardSubtitle)

        init {
            // The listener reads the board from the view tag set in bind, so a recycled row
            // reports the board it currently shows.
            itemView.setOnClickListener { v -> onBoardClick?.invoke(v.tag as TopicInfo) }
        }

        fun bind(board: TopicInfo) {
            // A related search result wins first. A SearchResultTopicInfo that is not related
            // falls through to boardColor.
            titleTextView.setTextColor(
                    when {
                        board is SearchResultTopicInfo && board.isRelatedResult -> relatedResultTopicColor
                        board is CustomBoardInfo -> context.getThemeColor(board.colorResId)
                        else -> boardColor
                    }
            )

            titleTextView.text = board.title

            val subsections = board.subsections
            // Custom boards get an empty string when the user is logged out, otherwise a
            // placeholder summary. For other boards, subsections A, B and C use the two-name
            // format with A and B, and a single subsection uses the one-name format. With no
            // subsections, 0 followers gives null.
            val subtitle = when {
                board is CustomBoardInfo -> {
                    if (FlipboardManager.instance.user.isNotLoggedIn) "" else context.getString(StringRes.createPlaceholderSummary)
                }
                subsections.isNullOrEmpty() -> {
                    if (board.followers >= 1) StringFormatter.format(followersFormat, SectionMetricFormatter.formatCount(board.followers)) else null
                }
                subsections.size > 1 -> StringFormatter.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                else -> StringFormatter.format(withOneAndMoreFormat, subsections[0].title)
            }

            subtitleTextView.setTextAndVisibility(subtitle)

            itemView.tag = board
        }
    }

    private inner class HeaderViewHolder constructor(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.boardsHeaderItem, parent, false)) {

        private val titleTextView: TextView by bindViewFromHolder(IdRes.headerTitle)

        fun bind(headerInfo: HeaderInfo, position: Int) {
            val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // The header at position 0 sits flush at the top, and later headers get the gap
            // between groups. The margin is set on every bind because rows are recycled across
            // positions.
            lp.topMargin = if (position > 0) marginBetweenGroups else 0

            titleTextView.setTextColor(when {
                headerInfo.isRelatedResult -> relatedResultColor
                else -> defaultHeaderColor
            })
            titleTextView.text = headerInfo.title
        }
    }
}
