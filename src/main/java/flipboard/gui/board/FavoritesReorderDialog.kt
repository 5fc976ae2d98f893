/*
 * Shows a bottom sheet listing the user's cover stories followed by their favorites, where rows
 * can be dragged to reorder or removed. The constructor starts an asynchronous fetch whose result
 * fills the shared sections list through refreshSections, and show() must then be called to
 * display the sheet. A drag moves entries in sections locally, and on drop the move is sent to the
 * server; a failed move refetches the list to restore the server order. The changed flag is shared
 * by every edit path and is reported in a usage event when the sheet is dismissed.
 */
package flipboard.gui.board

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.recyclerview.ReorderItemTouchCallback
import flipboard.io.FavoritesManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.bindToActivity
import flipboard.util.findActivity

class FavoritesReorderDialog(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {
    /**
     * Inflated with no parent; show() attaches it as the bottom sheet's content.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * Assigned only in show(); the personalize button dismisses it, so show() must run before that
     * button can be tapped.
     */
    private lateinit var dialog: Dialog
    /**
     * Backing list for the adapter: index 0 is always the cover stories section, then favorites in
     * the fetched order; each change here is followed by an adapter notify.
     */
    private val sections = mutableListOf<Section>()
    /**
     * Set true by a reorder or removal and restored only when a move request fails; logged as
     * success 1 or 0 on dismiss.
     */
    private var changed = false
    private val adapter = FavoritesReorderAdapter()
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Fetched on the IO scheduler and delivered on the main thread, so refreshSections can
        // touch views and the adapter; on error the stack trace is printed and the list stays
        // empty.
        FavoritesManager.fetchFavorites().subscribeOnIo().observeOnMainThread().subscribe(object : AdSubscriber<List<Section>>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
            }

            override fun onNext(value: List<Section>) {
                refreshSections(value)
            }
        })
        // The adapter is also the reorder listener; drags are started by hand from each row's
        // handle in bind.
        val touchCallback = ReorderItemTouchCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(touchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Rebuilds sections with cover stories prepended, so callers pass favorites without it. The
     * count excludes dynamic feeds: 12 favorites of which 2 are dynamic, with a maximum of 20,
     * formats 10 and 20.
     */
    private fun refreshSections(favorites: List<Section>) {
        sections.clear()
        sections.add(FlipboardManager.instance.user.coverStories)
        sections.addAll(favorites)
        adapter.notifyDataSetChanged()
        countView.text = StringFormatter.format(
                activity.getString(R.string.favorites_count_formatter),
                favorites.filter { !it.meta.dynamicFeed }.size,
                ConfigLoader.getConfig().maxFavoritesCount
        )
    }

    /**
     * Each call creates a new bottom sheet; on dismiss an edit_home event records whether anything
     * changed and which navigation method opened the sheet.
     */
    fun show() {
        dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section).apply {
                set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
                set(UsageEvent.CommonEventData.target_id, navMethod)
                submit()
            }
        }
        dialog.show()
    }

    private inner class FavoritesReorderAdapter : RecyclerView.Adapter<FavoritesReorderAdapter.ReorderItemViewHolder>(), ReorderItemTouchCallback.ReorderListener {
        /**
         * Called for each step of a drag and only changes the local list: moving from 3 to 1
         * removes index 3 and inserts it at 1, shifting the old rows 1 and 2 down by one.
         */
        override fun onMoveItem(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val draggingPosition = draggedViewHolder.adapterPosition
            val targetPosition = targetViewHolder.adapterPosition
            val temp = sections.removeAt(draggingPosition)
            sections.add(targetPosition, temp)
            notifyItemMoved(draggingPosition, targetPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReorderItemViewHolder {
            return ReorderItemViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ReorderItemViewHolder, position: Int) {
            holder.bind(sections[position])
        }

        override fun getItemCount() = sections.size

        fun onRowSwiped(position: Int) {}
        /**
         * Shows a loading dialog and sets changed before asking the server to apply the move.
         */
        override fun onItemDropped(draggingPosition: Int, draggedViewHolder: RecyclerView.ViewHolder, targetPosition: Int, targetViewHolder: RecyclerView.ViewHolder) {
            val progressDialogFragment = LoadingDialog().also {
                it.setMessage(R.string.loading)
                it.show(activity, "reordering")
            }
            // Set before the request finishes and restored to the previous value if the move
            // fails.
            val changedBefore = changed
            changed = true
            // The server's order counts only regular favorites, so positions are converted:
            // sections [cover, A, carousel, B, C] gives [A, B, C], and the section at position 4
            // (C) becomes index 2.
            val orderedFavorites = sections.filter { !it.meta.dynamicFeed && !it.isCoverStories }
            val fromIndex = orderedFavorites.indexOf(sections[draggingPosition])
            val toIndex = orderedFavorites.indexOf(sections[targetPosition])
            // doFinally dismisses the loading dialog on success and on failure; on success nothing
            // is redrawn because the rows were already moved locally.
            FavoritesManager.moveFavorite(fromIndex, toIndex).subscribeOnIo().observeOnMainThread().doFinally { progressDialogFragment.dismiss() }.bindToActivity(activity).subscribe(object : AdSubscriber<List<Section>>() {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    changed = changedBefore
                    // Refetching replaces the locally moved list with the server's order, undoing
                    // the drag on screen.
                    FavoritesManager.fetchFavorites().subscribeOnIo().observeOnMainThread().bindToActivity(activity).subscribe(object : AdSubscriber<List<Section>>() {
                        override fun onNext(value: List<Section>) {
                            refreshSections(value)
                        }
                    })
                    // show user an error
                    val errorFragment = AlertDialogFragment()
                    errorFragment.setTitle(R.string.error)
                    errorFragment.setMessage(R.string.api_bad_request_error)
                    errorFragment.show(activity, "error")
                }
            }
            )
        }

        /**
         * The cast holds because onCreateViewHolder only creates ReorderItemViewHolder.
         */
        override fun isDraggable(holder: RecyclerView.ViewHolder) = (holder as ReorderItemViewHolder).isDraggable()

        /**
         * Each row is a BoardItemView with full width and a fixed height taken from resources.
         */
        inner class ReorderItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(BoardItemView(parent.context)) {
            private val reorderItemView = itemView as BoardItemView
            private var draggable = false

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.context.resources.getDimensionPixelOffset(R.dimen.boardReorderItemHeight))
                draggable = true
            }

            fun isDraggable() = draggable

            fun bind(section: Section) {
                // Cover stories and dynamic feeds cannot be dragged; their handle is made
                // invisible rather than gone, so row layout stays aligned. Only cover stories hide
                // the remove button.
                draggable = !section.isCoverStories && !section.meta.dynamicFeed
                reorderItemView.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                reorderItemView.reorderHandleView.visibility = if (draggable) View.VISIBLE else View.INVISIBLE
                // The title icon and personalize button appear only for boards that are not the
                // root board.
                val isBoards = section.isBoard && !section.isRootBoard
                reorderItemView.titleIconView.visibility = if (isBoards) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (isBoards) View.VISIBLE else View.GONE
                reorderItemView.titleTextView.text = section.displayTitle

                // Uses the top item's image when there is one, otherwise the configured default
                // magazine image, cropped to a circle in both cases.
                val image = section.topItem?.availableImage
                if (image != null) {
                    ImageManager.createBuilder(activity)
                            .setImage(image)
                            .cropCircle()
                            .loadIntoImageView(reorderItemView.itemImageView)
                } else {
                    ImageManager.createBuilder(activity)
                            .setFallbackUrl(ConfigLoader.getConfig().defaultMagazineImageURLString)
                            .cropCircle()
                            .loadIntoImageView(reorderItemView.itemImageView)
                }

                // Listeners are set again on every bind, so they act on the section currently
                // bound to this recycled holder.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    showBoardBottomSheet(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }
                reorderItemView.removeButton.setOnClickListener {
                    // Dynamic feeds get a one-item remove menu, non-root boards get
                    // remove-or-delete choices, and any other section goes straight to the remove
                    // confirmation.
                    if (section.meta.dynamicFeed) {
                        // carousel
                        OverflowMenu(activity, it).apply {
                            addItem(R.string.remove) {
                                FavoritesManager.optOutCarousel(section)
                                changed = true
                                // The list is updated locally without waiting for the opt-out;
                                // cover stories is filtered out because refreshSections adds it
                                // back.
                                refreshSections(sections.filter { it !== section && it !== FlipboardManager.instance.user.coverStories })
                            }
                            show()
                        }
                    } else if (isBoards) {
                        // favorited board
                        OverflowMenu(activity, it).apply {
                            addTextItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                                showRemoveConfirm(section)
                            }
                            addTextItem(activity.getString(R.string.action_sheet_delete_section)) {
                                // The callback receives the updated favorites list after the board
                                // is deleted and redraws from it.
                                showDeleteBoardDialog(
                                        section = section,
                                        activity = activity,
                                        boardId = section.boardId,
                                        navMethod = navMethod,
                                        navFrom = "edit_home"
                                ) { list ->
                                    changed = true
                                    refreshSections(list)
                                }
                            }
                            show()
                        }
                    } else {
                        showRemoveConfirm(section)
                    }
                }
                // Only ACTION_DOWN on the handle starts a drag for this holder; returning false
                // leaves the event to continue to other handlers.
                reorderItemView.reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    false
                }
            }

            // Asks for confirmation, and the actual removal runs in RemoveFromHomeDialog when the
            // positive button is pressed.
            fun showRemoveConfirm(section: Section) {
                AlertDialogFragment().apply {
                    setTitle(itemView.findActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    setMessage(R.string.remove_board_from_home_description)
                    setPositiveButton(R.string.board_remove_from_home)
                    setListener(RemoveFromHomeDialog(section))
                }.show(itemView.findActivity(), "remove_from_home")
            }

            // On confirm, removes the favorite and redraws from the list that the request returns.
            // The usage event records 1 on success and 0 on error, and the empty AdSubscriber only
            // starts the request.
            inner class RemoveFromHomeDialog(private val section: Section) : ActionDialogFragment() {
                override fun onPositive(dialog: DialogFragment) {
                    FavoritesManager.removeFavorite(section, "carousel")
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .bindToActivity(itemView.findActivity())
                            .doOnNext { list ->
                                submitEditUsageEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                changed = true
                                refreshSections(list)
                            }.doOnError {
                                submitEditUsageEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                            }.subscribe(AdSubscriber())
                }
            }
        }

    }
}
