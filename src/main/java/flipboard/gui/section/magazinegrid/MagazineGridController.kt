/*
 * Builds a vertical grid of magazine tiles, board tiles and full-width title rows from one ordered
 * item list that the inner adapter reads directly. Callers fill that list with setMagazines, which
 * makes a read-only grid, or with setMagazineLists, which makes an editable grid with titles
 * between groups. Each call replaces the list and redraws everything. While the grid is attached,
 * session events remove or refetch board tiles and report the board count through onCountChanged.
 * Tapping a tile notifies the listener, the options icon opens an overflow menu, and dragging your
 * own magazines reorders them locally and sends the new order to the server.
 */
package flipboard.gui.section.magazinegrid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.DimenRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.util.StringFormatter
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.MagazineGridItemView
import flipboard.gui.OverflowMenu
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.bindView
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.board.showBoardBottomSheet
import flipboard.gui.board.showBoardOptionsSheet
import flipboard.gui.recyclerview.ReorderItemTouchCallback
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefreshTask
import flipboard.service.SectionRequest
import flipboard.service.UserSectionItem
import flipboard.service.UserSession
import flipboard.service.FeedSectionUpdater
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToView
import flipboard.util.findActivity

/**
 * Shows magazines and boards in a grid, with optional drag-to-reorder.
 */
class MagazineGridController(
    private val recyclerView: RecyclerView,
    enableReorder: Boolean,
    private val compactMode: Boolean,
    private val onCountChanged: ((Int) -> Unit)?,
) {
    /**
     * Looked up once from the recycler view; resources, menus and sheets all use this activity.
     */
    private val activity = recyclerView.findActivity()
    private val adapter = MagazineGridAdapter()
    private var listener: ItemSelectionListener? = null
    /**
     * On tablets this is a fixed grid-width dimension; on other devices it is the full display
     * width in pixels.
     */
    private val screenWidth: Int
    private val columnCount: Int
    /**
     * Index in this list equals adapter position, so every change to it must be followed by the
     * matching adapter notification.
     */
    private val items = ArrayList<MagazineGridItem>()
    /**
     * Only setMagazineLists sets this to true; it gates isOwnMagazine, which controls drag and
     * move-to-top, and is passed into tile binding.
     */
    private var editable = false

    init {
        val resources = activity.resources
        screenWidth = if (FlipboardManager.instance.isTabletDevice) {
            resources.getDimensionPixelSize(DimenRes.tablet_grid_width)
        } else {
            resources.displayMetrics.widthPixels
        }

        // Integer division drops the remainder: a width of 1080 px with a tile width of 320 px
        // gives 3 columns.
        columnCount = screenWidth / resources.getDimensionPixelSize(DimenRes.magazine_tile_width)
        val layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                recyclerView.context,
                columnCount
            )
        )
        recyclerView.adapter = adapter
        // Header rows take every column, so a title always sits on its own row and the next group
        // starts on a fresh row.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 0 is a header row spanning the full width
                return if (adapter.getItemViewType(position) == 0) {
                    columnCount
                } else {
                    1
                }
            }
        })


        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach and tied to this view through
                // bindToView. Only SectionRequest events get through, and they are handled on the
                // main thread because the handlers change items and notify the adapter.
                UserSession.eventBus.observable
                    .filter { it is SectionRequest }
                    .map { it as SectionRequest }
                    .bindToView(recyclerView)
                    .observeOnMainThread()
                    .doOnNext {
                        when (it) {
                            is UserSectionItem -> removeBoardItem(it.section)
                            is SectionRefreshTask -> updateBoardItem(it.section)
                        }
                    }
                    .subscribe()
            }

            // Left empty; the subscription above is passed through bindToView with this view.
            override fun onViewDetachedFromWindow(v: View?) {
            }
        })

        // Dragging needs enableReorder, and isDraggable further limits it to tiles that pass
        // isOwnMagazine.
        if (enableReorder) {
            val callback = ReorderItemTouchCallback(adapter, layoutManager, true)
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Set only when setMagazineLists gets a non-empty board list, and lowered by removeBoardItem;
     * setMagazines and empty board lists leave it unchanged.
     */
    private var boardCount: Int = 0

    /**
     * Returns without change if the section or its remoteId is null, or if no board tile matches;
     * only the first matching tile is removed.
     */
    private fun removeBoardItem(section: Section?) {
        val remoteId = section?.remoteId ?: return
        val boardItem = items.firstOrNull { it is MagazineGridItem.BoardItem && it.boardInfo.remoteid == remoteId }
            ?: return

        items.remove(boardItem)
        adapter.notifyDataSetChanged()
        // The count never drops below zero, e.g. a removal while the count is still 0 reports 0.
        boardCount = (boardCount - 1).coerceAtLeast(0)
        onCountChanged?.invoke(boardCount)
    }

    /**
     * Fetches the board by boardId on the IO scheduler and swaps in the first result on the main
     * thread. An empty result leaves the tile as it was, and errors are swallowed by the empty
     * error handler.
     */
    private fun updateBoardItem(section: Section) {
        FlipboardManager.instance.flapClient.network.getBoardInfo(section.boardId)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext {
                val updatedBoard = it.results.firstOrNull() ?: return@doOnNext
                // The position is found after the response arrives, so a tile removed during the
                // request gives -1 and nothing is replaced.
                val position =
                    items.indexOfFirst { item -> item is MagazineGridItem.BoardItem && item.boardInfo.remoteid == section.remoteId }
                if (position != -1) {
                    items[position] = MagazineGridItem.BoardItem(updatedBoard)
                    adapter.notifyDataSetChanged()
                }
            }.subscribe({ }, { })
    }

    /**
     * Scrolls to the first magazine or board tile whose remoteid matches; title rows never match,
     * and with no match nothing scrolls.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in items.indices) {
            val gridItem = items[i]
            if (gridItem is MagazineGridItem.MagazineItem && gridItem.magazine.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                break
            }

            if (gridItem is MagazineGridItem.BoardItem && gridItem.boardInfo.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                break
            }
        }
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Builds and shows a menu for one tile. Magazines may get move-to-top and a settings entry
     * before the section menu. Boards get settings and the section menu only when they have a
     * boardId. Otherwise the menu is shown with no added entries.
     */
    private fun showItemMenu(gridItem: MagazineGridItem, adapterPosition: Int, anchorView: View) {
        val overflowMenu = OverflowMenu(activity, anchorView)
        if (gridItem is MagazineGridItem.MagazineItem) {
            val magazine = gridItem.magazine
            // Position 0 is already the top, so the entry is offered only for your own magazines
            // further down.
            if (isOwnMagazine(gridItem) && adapterPosition != 0) {
                overflowMenu.addItem(StringRes.move_to_top) {
                    // Removing first and then inserting at 0 shifts the earlier items down: from
                    // position 4, items 0..3 become 1..4. The server call passes null as the
                    // preceding magazine, the same value onItemDropped sends for a drop at the
                    // top.
                    items.add(0, items.removeAt(adapterPosition))
                    adapter.notifyItemMoved(adapterPosition, 0)
                    FlipboardManager.instance.flapClient.network.moveMagazine(
                        magazine.magazineTarget,
                        null
                    ).subscribeOnIo().subscribe(AdSubscriber())
                }
            }

            // The section is found or created from the magazine's fields, and both the settings
            // entry and the section menu act on it.
            val section = FlipboardManager.instance.user.getOrCreateSection(
                magazine.remoteid,
                magazine.feedType,
                magazine.title,
                magazine.service,
                magazine.imageURL,
                false
            )
            // This author check does not look at editable, so read-only grids still offer settings
            // for your own magazines; the section is refreshed and its contributors fetched as the
            // menu opens.
            if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                FeedSectionUpdater.refreshSection(section, false)
                section.fetchContributors()
                val title = StringFormatter.format(
                    activity.getString(StringRes.item_settings_format),
                    magazine.title
                )
                overflowMenu.addTextItem(title) {
                    BoardMagazineActions.showMagazineSettingsMenu(
                        activity,
                        section,
                        magazine,
                        UsageEvent.MethodEventData.overflow_menu,
                        "profile"
                    )
                }
            }
            SectionMenu.showSectionMenu(
                overflowMenu,
                activity,
                section,
                UsageEvent.MethodEventData.overflow_menu,
                "profile",
                false
            )
        } else if (gridItem is MagazineGridItem.BoardItem) {
            val board = gridItem.boardInfo
            val boardId = board.boardId
            if (boardId != null) {
                // An existing user section is reused; otherwise a new Section is built from the
                // board and marked with the "board" feed type.
                var boardSection = FlipboardManager.instance.user.findSectionByRemoteId(board.remoteid)
                if (boardSection == null) {
                    boardSection = Section(board)
                    boardSection.sectionTocRef.feedType = "board"
                }

                // Boards without a root topic open the options sheet from a formatted title entry;
                // boards with one open the board bottom sheet.
                if (board.rootTopic == null) {
                    val title = StringFormatter.format(
                        activity.getString(StringRes.item_settings_format),
                        board.title
                    )
                    overflowMenu.addTextItem(title) {
                        showBoardOptionsSheet(
                            activity,
                            boardSection,
                            UsageEvent.MethodEventData.overflow_menu,
                            "profile"
                        )
                    }

                } else {
                    overflowMenu.addItem(StringRes.board_settings) {
                        showBoardBottomSheet(
                            activity,
                            boardSection,
                            UsageEvent.MethodEventData.overflow_menu,
                            "profile"
                        )
                    }
                }

                SectionMenu.showSectionMenu(
                    overflowMenu,
                    activity,
                    boardSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "profile"
                )
            }
        }
        overflowMenu.show()
    }

    private fun notifyItemListener(gridItem: MagazineGridItem) {
        val listener = this.listener
        // Nothing happens when no listener is set or when a title row is passed.
        if (listener == null || (gridItem !is MagazineGridItem.MagazineItem && gridItem !is MagazineGridItem.BoardItem)) return
        listener.onItemSelected(gridItem)
    }

    /**
     * True only in an editable grid, for a magazine tile whose author's user id equals the current
     * user's uid.
     */
    private fun isOwnMagazine(gridItem: MagazineGridItem): Boolean {
        return editable && gridItem is MagazineGridItem.MagazineItem
                && gridItem.magazine.author.userid == FlipboardManager.instance.user.uid
    }

    /**
     * Makes the grid read-only and shows the magazines in the given order; null gives an empty
     * grid.
     */
    fun setMagazines(magazines: List<Magazine>?) {
        editable = false
        items.clear()
        if (magazines != null) {
            for (magazine in magazines) {
                items.add(MagazineGridItem.MagazineItem(magazine))
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: ItemSelectionListener?) {
        this.listener = listener
    }

    /**
     * Items go in this order: own magazines, contributor magazines, boards. A title is added
     * before a group only if something already comes before it. For example, no own magazines, 2
     * contributor magazines and 3 boards give 2 tiles, a board title, then 3 board tiles.
     */
    fun setMagazineLists(
        magazineList: List<Magazine>,
        contributorMagazineList: List<Magazine>,
        boardList: List<TocSection>
    ) {
        editable = true
        items.clear()
        for (mag in magazineList) {
            items.add(MagazineGridItem.MagazineItem(mag))
        }

        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MagazineGridItem.TitleItem(FlipboardManager.instance.appContext.getString(StringRes.contributor_magazines_title)))
            }
            for (mag in contributorMagazineList) {
                items.add(MagazineGridItem.MagazineItem(mag))
            }
        }

        if (boardList.isNotEmpty()) {
            // The count is stored here, but onCountChanged is not invoked; only removeBoardItem
            // reports it.
            boardCount = boardList.size
            if (items.size > 0) {
                items.add(MagazineGridItem.TitleItem(FlipboardManager.instance.appContext.getString(StringRes.smart_magazines_title)))
            }
            for (board in boardList) {
                items.add(MagazineGridItem.BoardItem(board))
            }
        }

        adapter.notifyDataSetChanged()
    }

    interface ItemSelectionListener {
        fun onItemSelected(gridItem: MagazineGridItem)
    }

    /**
     * Tile holder; the click handlers are set once, and each bind swaps the item they act on.
     */
    private inner class MagazineTileViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(MagazineGridItemView(parent.context)) {
        private val tileView = itemView as MagazineGridItemView
        private val actionMenu: View by bindView(IdRes.optionsIconView)
        private lateinit var magazineGridItem: MagazineGridItem
        /**
         * The position is saved at bind time, and the tile color reads it.
         */
        private var adapterPosition = 0

        init {
            tileView.setOnClickListener {
                notifyItemListener(magazineGridItem)
            }
            actionMenu.setOnClickListener {
                // The holder's own field shadows the RecyclerView method, so super@ is used to
                // read the live adapter position. After notifyItemMoved, which does not rebind,
                // the stored bind-time value can be stale. NO_POSITION means the holder is no
                // longer laid out, and the tap is ignored.
                val position = super@MagazineTileViewHolder.getAdapterPosition()
                if (position != RecyclerView.NO_POSITION) {
                    showItemMenu(magazineGridItem, position, actionMenu)
                }
            }
        }

        fun bind(gridItem: MagazineGridItem, adapterPosition: Int) {
            magazineGridItem = gridItem
            this.adapterPosition = adapterPosition
            // Colors repeat by position: with 5 colors, position 7 uses index 2. A moved tile
            // keeps its color until it is bound again.
            val color = SectionMenu.tileColors[adapterPosition % SectionMenu.tileColors.size]
            tileView.bindGridItem(gridItem, editable, compactMode, color)
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(LayoutRes.magazine_grid_header_row, parent, false)
        ) {
        private val headerTextView: TextView by bindView(IdRes.header_title)

        fun bind(headerRow: MagazineGridItem.TitleItem) {
            headerTextView.text = headerRow.title
        }
    }

    private inner class MagazineGridAdapter
        : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderItemTouchCallback.ReorderListener {

        override fun getItemCount() = items.size

        // The item's type picks the holder: 0 means a header row and any other type means a tile.
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                HeaderViewHolder(parent)
            } else {
                MagazineTileViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bind(items[position] as MagazineGridItem.TitleItem)
            }
        }

        // Runs for each hover step during a drag, moving the item one slot at a time in items and
        // in the adapter.
        override fun onMoveItem(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val dragAdapterPosition = draggedViewHolder.adapterPosition
            val hoverAdapterPosition = hoverOverViewHolder.adapterPosition
            items.add(hoverAdapterPosition, items.removeAt(dragAdapterPosition))
            notifyItemMoved(dragAdapterPosition, hoverAdapterPosition)
        }

        // Only your own magazines in an editable grid can be dragged; boards, title rows and other
        // people's magazines stay put.
        override fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isOwnMagazine(items[viewHolder.adapterPosition])
        }

        override fun onDragStateChanged(state: Int) {}

        // Runs once after the drop and tells the server which magazine now comes before the
        // dragged one, or null when the drop is at position 0.
        override fun onItemDropped(
            fromPosition: Int,
            draggedViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            hoveredViewHolder: RecyclerView.ViewHolder
        ) {
            // The dragged holder's current position is read here because onMoveItem has already
            // moved the item in the list.
            val gridItem = items[draggedViewHolder.adapterPosition]
            val draggedTargetId = (gridItem as MagazineGridItem.MagazineItem).magazine.magazineTarget
            val followingMagazineId = if (toPosition == 0) {
                null
            } else {
                (items[toPosition - 1] as MagazineGridItem.MagazineItem).magazine.magazineTarget
            }
            FlipboardManager.instance.flapClient.network.moveMagazine(
                draggedTargetId,
                followingMagazineId
            ).subscribeOnIo().subscribe(AdSubscriber())
        }
    }
}
