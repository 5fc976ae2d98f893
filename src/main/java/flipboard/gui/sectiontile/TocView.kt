/*
 * Shows the user's followed sections as a grid and keeps that grid in step with the user's list,
 * the search text, the sort mode and the type filter. Every change passes through applySections or
 * applyFilter. These rebuild sectionListToDisplay from allSections, send a DiffUtil patch to the
 * adapter and write the chosen state back into the TocModel. Dragging tiles moves entries in both
 * lists at once, and the move is saved to the user only on drop. Idle scrolling and
 * SectionsChanged events refresh stale sections near the visible range through FeedSectionUpdater.
 */
package flipboard.gui.sectiontile

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import app.util.StringFormatter
import app.util.ColorUtils
import app.util.getDrawableCompat
import app.util.getThemeColor
import app.util.DisplayUtil
import app.util.observeOnMainThread
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.PageContainer
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.recyclerview.ReorderItemTouchCallback
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.magazinegrid.SectionMenu
import flipboard.newsmaster.R
import flipboard.service.AppPreferences
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.SectionsChanged
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.FlipLog
import flipboard.util.bindToView
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

class TocView(
    private val flipboardActivity: FlipboardActivity,
    private val model: TocModel,
    useAltLayout: Boolean,
    private val onSectionClick: ((Section) -> Unit)? = null,
    onHeaderClick: (() -> Unit)? = null,
    headerIcon: Drawable? = null,
    showRefresh: Boolean = true,
    private val onOptionsClick: ((View) -> Unit)? = null,
    showFilterButton: Boolean = true,
    private val showRearrangeHint: Boolean = false,
    private val allowReorder: Boolean = true,
    private val onDragStateChanged: ((Boolean) -> Unit)? = null,
    private val removable: Boolean = false,
    private val includeCoverStories: Boolean = false,
    private val sectionFilter: (Section) -> Boolean = { true },
    private val pageCount: Int = 3,
    private val showSectionActions: Boolean = true,
    private val navFrom: String = "toc"
) : PageContainer {
    // ALL means no type filter; sectionType puts every Section into one of the other three values.
    enum class TocFilterType { ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES }
    enum class TocSortMode { USER_DEFINED, ALPHABETICAL }

    // State that lives outside this view: applyFilter writes all four properties after each pass
    // and reads filterType, query and sortMode back when only one of them changes. isReorderable
    // decides whether tiles can be dragged and whether "move to top" appears.
    interface TocModel {
        var sortMode: TocSortMode
        var query: CharSequence
        var filterType: TocFilterType
        var isReorderable: Boolean
    }

    private val spacing by flipboardActivity.bindDimen(R.dimen.spacing_24dp)
    private val accentColor = flipboardActivity.getThemeColor(R.attr.tocAccentColor)
    private val defaultColor by flipboardActivity.bindColor(R.color.brick_red)
    // Integer division, e.g. a 1080px wide screen with a 300px minimum column width gives 3
    // columns.
    private val spanCount = when (val columns = flipboardActivity.resources.displayMetrics.widthPixels / flipboardActivity.resources.getDimensionPixelSize(R.dimen.gridlayout_min_colwidth)) {
        // Screen narrower than a single column: fall back to a fixed column count
        0 -> if (FlipboardManager.instance.isPhone) 2 else 4
        else -> columns
    }

    // Vertical offset of the filter bar, kept between -spacing and 0 so the bar slides up by at
    // most spacing pixels while the list scrolls.
    private var translationY: Float = 0f
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(flipboardActivity).inflate(if (useAltLayout) R.layout.panel_toc_alt else R.layout.toc, null)
    private val filterBar: View = contentView.findViewById(R.id.toc_filter_bar_container)
    private val searchBar: EditText = contentView.findViewById(R.id.toc_search_bar)
    private val filterButton: FLChameleonImageView = contentView.findViewById(R.id.toc_filter_button)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.toc_recyclerview)

    private val overlayFrame: FrameLayout = contentView.findViewById(R.id.toc_frame_layout)
    private val adapter = SectionAdapter()

    private val layoutManager = GridLayoutManager(flipboardActivity, spanCount, RecyclerView.VERTICAL, false)
    // The user's sections after cover stories are dropped (unless included) and sectionFilter is
    // applied; every filter pass starts from this list.
    private val allSections = ArrayList<Section>()
    // Exactly what the adapter shows, so its indices are adapter positions.
    private val sectionListToDisplay = ArrayList<Section>()
    private val logger = FlipLog.getLogger("toc")


    init {
        // Header, refresh and options controls exist only in the alternate layout.
        if (useAltLayout) {
            contentView.findViewById<View>(R.id.header_text).apply {
                if (onHeaderClick != null) {
                    visibility = View.VISIBLE
                    setOnClickListener { onHeaderClick.invoke() }
                } else {
                    visibility = View.GONE
                }
            }
            headerIcon?.let {
                ColorUtils.tintDrawable(it, flipboardActivity.getThemeColor(R.attr.tocHeaderIconColor))
                // Square icon bounds are needed because setCompoundDrawablesRelative uses the
                // drawable's bounds as they are.
                val sideLength = flipboardActivity.resources.getDimensionPixelSize(R.dimen.gridlayout_min_colwidth_reverse)
                it.setBounds(0, 0, sideLength, sideLength)
                contentView.findViewById<TextView>(R.id.header_label).apply {
                    setCompoundDrawablesRelative(null, null, it, null)
                }
            }
            contentView.findViewById<View>(R.id.header_refresh).apply {
                if (showRefresh) setOnClickListener { refreshAll() } else visibility = View.GONE
            }
            if (onOptionsClick != null) {
                contentView.findViewById<View>(R.id.options_button).apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onOptionsClick.invoke(it) }
                }
            }
        }

        val searchIcon = flipboardActivity.getDrawableCompat(R.drawable.ic_search).apply {
            setColorFilter(ColorUtils.createColorFilter(flipboardActivity.getThemeColor(R.attr.tocAccentColor)))
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // The 500ms debounce runs the filter only once typing pauses, and each run scrolls back to
        // the top.
        searchBar.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext { textInput -> applyFilter(model.filterType, textInput, model.sortMode, true) }
                .subscribe()
        // Returning false lets the EditText still handle the touch after focus is requested.
        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            false
        }

        filterButton.apply {
            if (showFilterButton) {
                // Each sheet entry marks the current choice as active and re-runs applyFilter with
                // just that one value replaced.
                setOnClickListener {
                    ActionSheet.create(flipboardActivity).apply {
                        addActionRes(R.string.toc_sort_user_defined, isActive = model.sortMode == TocSortMode.USER_DEFINED) {
                            applyFilter(model.filterType, model.query, TocSortMode.USER_DEFINED, true)
                        }
                        addActionRes(R.string.toc_sort_alphabetical, isActive = model.sortMode == TocSortMode.ALPHABETICAL) {
                            applyFilter(model.filterType, model.query, TocSortMode.ALPHABETICAL, true)
                        }
                        addDivider()
                        addActionRes(R.string.toc_filter_all, isActive = model.filterType == TocFilterType.ALL) {
                            applyFilter(TocFilterType.ALL, model.query, model.sortMode, true)
                        }
                        addActionRes(R.string.toc_filter_profiles, isActive = model.filterType == TocFilterType.PROFILES) {
                            applyFilter(TocFilterType.PROFILES, model.query, model.sortMode, true)
                        }
                        addActionRes(R.string.toc_filter_magazines, isActive = model.filterType == TocFilterType.MAGAZINES) {
                            applyFilter(TocFilterType.MAGAZINES, model.query, model.sortMode, true)
                        }
                        addActionRes(R.string.toc_filter_social_sources, isActive = model.filterType == TocFilterType.SOCIAL_SOURCES) {
                            applyFilter(TocFilterType.SOCIAL_SOURCES, model.query, model.sortMode, true)
                        }
                        show()
                    }
                }
            } else visibility = View.GONE
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(SpacingItemDecoration(spanCount, spacing))
        recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, spanCount))

        // The adapter is also the reorder listener, so drag callbacks land in SectionAdapter;
        // allowReorder is passed through to the callback.
        ItemTouchHelper(ReorderItemTouchCallback(adapter, layoutManager, allowReorder)).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var previousState: Int = 0

            // Refreshes stale sections once scrolling stops, and hides the keyboard only on the
            // change from idle to moving, not on every later state.
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshStaleSections(false)
                }

                if (previousState == RecyclerView.SCROLL_STATE_IDLE && state != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideSoftKeyboard(flipboardActivity)
                }
                previousState = state
            }

            // Zero deltas come from layout passes rather than user scrolling, which still changes
            // what is visible. With spacing 72, dy=30 gives -30, a further dy=60 clamps to -72,
            // and dy=-100 returns to 0.
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                if (dx == 0 && dy == 0) {
                    refreshStaleSections(false)
                }
                translationY = (translationY - dy).coerceIn(-spacing.toFloat(), 0f)
                filterBar.translationY = translationY
            }
        })
        // First fill from the user's current sections; later changes arrive through the event
        // subscription below.
        applySections(FlipboardManager.instance.user.sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Subscribed on each attach and tied to the view by bindToView. throttleLast keeps
                // only the last SectionsChanged event in each 300ms window. The event's enabled
                // flag forces every tile to rebind.
                UserSession.eventBus.observable
                        .filter { it is SectionsChanged }
                        .bindToView(v)
                        .throttleLast(300, TimeUnit.MILLISECONDS)
                        .observeOnMainThread()
                        .doOnNext { event ->
                            val sectionsChanged = event as SectionsChanged
                            applySections(event.user.sections, sectionsChanged.enabled)
                            refreshStaleSections(false)
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private inner class SectionAdapter : RecyclerView.Adapter<SectionAdapter.TileViewHolder>(), ReorderItemTouchCallback.ReorderListener {
        override fun onDragStateChanged(state: Int) {
            onDragStateChanged?.invoke(state != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Both lists are moved in step so that adapter positions keep indexing
         * sectionListToDisplay. Dragging is possible only when the display list equals
         * allSections, so the same indices hold for both. Example: start 4, end 2 removes the item
         * at 4 and inserts it at 2.
         */
        override fun onMoveItem(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val startIndex = draggedViewHolder.adapterPosition
            val endIndex = hoverOverViewHolder.adapterPosition
            allSections.add(endIndex, allSections.removeAt(startIndex))
            sectionListToDisplay.add(endIndex, sectionListToDisplay.removeAt(startIndex))
            notifyItemMoved(startIndex, endIndex)
        }

        /**
         * Only the final drop is saved to the user's section order; the moves during the drag are
         * local. Without cover stories, dragging adapter position 0 to 3 moves user index 1 to 4.
         */
        override fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (draggedPosition == dropPosition) return
            // Without the cover stories tile, adapter positions are one less than the user's section indices
            val startIndex = if (!includeCoverStories) draggedPosition + 1 else draggedPosition
            val endIndex = if (!includeCoverStories) dropPosition + 1 else dropPosition
            FlipboardManager.instance.user.moveSection(startIndex, endIndex, false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileViewHolder(parent)

        override fun getItemCount() = sectionListToDisplay.size

        /**
         * When cover stories are included, they sit at position 0 and can never be dragged.
         */
        override fun isDraggable(viewholder: RecyclerView.ViewHolder): Boolean {
            return model.isReorderable && (!includeCoverStories || viewholder.adapterPosition > 0)
        }


        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SectionTileView(parent.context)) {
            private val placeholderIds = intArrayOf(R.color.image_placeholder1, R.color.image_placeholder2, R.color.image_placeholder3, R.color.image_placeholder4)
            val tileView = itemView as SectionTileView
            private val optionsButton: View = tileView.findViewById(R.id.toc_grid_tile_options)

            init {
                tileView.setOnClickListener {
                    val clickedSection = tileView.section
                    if (clickedSection != null) {
                        onSectionClick?.invoke(clickedSection)
                                ?: SectionLauncher.fromSection(clickedSection).openSection(flipboardActivity, navFrom)
                    }
                }
            }

            /**
             * The image is reset first because recycled tiles still hold the previous section's
             * image. Placeholder colours cycle by position, e.g. position 5 uses the second
             * colour.
             */
            fun bind(position: Int) {
                tileView.imageView.reset()
                tileView.placeholderResId = placeholderIds[position % placeholderIds.size]
                val section = sectionListToDisplay[position]
                tileView.section = section
                optionsButton.setOnClickListener { showOverflowMenu(section, it) }
                // The cover stories tile gets no options menu.
                optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
            }

            fun showOverflowMenu(section: Section, anchor: View) {
                val menu = OverflowMenu(flipboardActivity, anchor)
                // The top movable slot is position 1 with cover stories and position 0 without, so
                // an item already there cannot move to the top. The user index is derived with the
                // same +1 offset used on drop, and the target is always user index 1.
                val canMoveToTop = allowReorder && adapterPosition >= (if (includeCoverStories) 2 else 1)
                if (model.isReorderable && canMoveToTop) {
                    menu.addItem(R.string.toc_move_to_top) {
                        FlipboardManager.instance.user.moveSection(if (includeCoverStories) adapterPosition else (adapterPosition + 1), 1, false)
                    }
                }
                if (showSectionActions) {
                    SectionMenu.showSectionMenu(menu, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc", false)
                }
                // Unless removable is set, the last remaining section (besides cover stories)
                // cannot be unfollowed. Example: without cover stories, an allSections size of 1
                // fails the > 1 check and is passed to addItem as false.
                val canUnfollow = removable || allSections.size > (if (!includeCoverStories) 1 else 2)
                menu.addItem(R.string.unfollow, canUnfollow) {
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(R.string.unfollow_confirmation_title)
                    dialog.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.unfollow_confirmation_message), section.shortTitle))
                    dialog.setPositiveButton(R.string.unfollow)
                    dialog.setNegativeButton(R.string.cancel)
                    dialog.setListener(object : ActionDialogFragment() {
                        // Only a positive answer unsubscribes; the grid then updates through the
                        // SectionsChanged subscription, not here.
                        override fun onPositive(dialog: DialogFragment) {
                            FlipboardManager.instance.user.unsubscribeSection(section, true, navFrom, null, null)
                        }
                    })
                    dialog.show(flipboardActivity, "unfollow_confirmation")
                }
                menu.show()
            }
        }
    }

    // Items match by remoteId. forceRebind makes every matching item report changed contents, so
    // all of them rebind. getOrNull turns an out-of-range index into null instead of an exception.
    private class SectionDiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val forceRebind: Boolean) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = !forceRebind && areItemsTheSame(oldItemPosition, newItemPosition)
    }

    // Works on a copy so the caller's list is never changed; only a cover stories entry in the
    // first slot is removed.
    private fun applySections(list: List<Section>, forceRebind: Boolean) {
        val sortThese = ArrayList(list)
        val firstElement = sortThese.firstOrNull()
        if (!includeCoverStories && firstElement != null && firstElement.isCoverStories) {
            sortThese.removeAt(0)
        }
        allSections.clear()
        allSections.addAll(sortThese.filter(sectionFilter))

        applyFilter(model.filterType, model.query, model.sortMode, false, forceRebind)
    }

    // The old list is copied before clearing so DiffUtil can compare it with the new one. The full
    // list in user order is shown only for ALL, a blank query and user-defined order, which is
    // also the only case that allows reordering. Otherwise items are filtered by type and by a
    // case-insensitive substring of shortTitle (sections with a null title drop out), then sorted
    // by title if chosen; "tech" matches both "Technology" and "FinTech".
    private fun applyFilter(filterType: TocFilterType, constraint: CharSequence, sortMode: TocSortMode, resetScroll: Boolean, forceRebind: Boolean = false) {
        val oldList = sectionListToDisplay.toList()
        sectionListToDisplay.clear()
        val isAllType = filterType == TocFilterType.ALL
        val hasConstraint = !constraint.isBlank()
        val isUserDefined = sortMode == TocSortMode.USER_DEFINED
        val isReorderable = isAllType && !hasConstraint && isUserDefined

        if (isReorderable) {
            sectionListToDisplay.addAll(allSections)
        } else {
            var results = allSections.asSequence()
            if (!isAllType) {
                results = results.filter { filterType == it.sectionType }
            }
            if (hasConstraint) {
                results = results.filter { it.shortTitle?.contains(constraint, true) == true }
            }
            val sorted = if (sortMode == TocSortMode.ALPHABETICAL) results.sortedBy { it.shortTitle } else results
            sectionListToDisplay.addAll(sorted)
        }
        val filterPatchCallback = SectionDiffCallback(oldList, sectionListToDisplay, forceRebind)
        DiffUtil.calculateDiff(filterPatchCallback).dispatchUpdatesTo(adapter)
        // Resetting scroll also puts the filter bar back, since its offset follows scroll deltas.
        if (resetScroll) {
            recyclerView.scrollToPosition(0)
            translationY = 0f
            filterBar.translationY = 0f
        }
        model.isReorderable = isReorderable
        model.filterType = filterType
        model.query = constraint
        model.sortMode = sortMode
        // The accent colour shows the default filter and sort; the search query does not affect
        // the button colour.
        filterButton.setDefaultColor(if (isAllType && isUserDefined) accentColor else defaultColor)
    }

    // Does nothing for a logged-out user. The visible range is widened by two items on each side
    // and clamped to the list, e.g. visible 3..8 in a list of 20 gives 1..10. With an empty list
    // the clamped end falls below the start, so the loop is skipped.
    private fun refreshStaleSections(forceRefresh: Boolean) {
        if (FlipboardManager.instance.user.isNotLoggedIn) {
            return
        }
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        val viewCount = lastPosition - firstPosition + 1

        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Visible indices: [$firstPosition, $lastPosition] | total: $viewCount")
        }
        when (viewCount) {
            0 -> return
        }
        val cachedSection = ArrayList(sectionListToDisplay)
        val startSectionIndex = (firstPosition - 2).coerceAtLeast(0)
        val endSectionIndex = (lastPosition + 2).coerceAtMost(cachedSection.lastIndex)
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Attempting to refresh sections at indices: $startSectionIndex -> $endSectionIndex")
        }

        if (endSectionIndex >= startSectionIndex) {
            // Keyed by display index, which the debug log uses; only the values are passed to the
            // updater.
            val sectionsToUpdate = ArrayMap<Int, Section>(endSectionIndex - startSectionIndex + 1)
            val currentTimeMs = System.currentTimeMillis()
            for (i in startSectionIndex..endSectionIndex) {
                val thisSection = cachedSection[i]
                val lastUpdateMs = currentTimeMs - thisSection.lastUpdateTime
                // Sections updated within the last ten minutes are skipped unless they need a refresh
                if (lastUpdateMs <= 600000L && !thisSection.isRefreshNeeded) {
                    if (logger.isEnabled) {
                        Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Skipping $i : ${thisSection.shortTitle} (updated ${lastUpdateMs / 1000f} seconds ago)")
                    }
                } else {
                    if (logger.isEnabled) {
                        Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Refreshing $i : ${thisSection.shortTitle}")
                    }
                    sectionsToUpdate[i] = thisSection
                }
            }
            if (sectionsToUpdate.isNotEmpty()) {
                val sectionsToRefresh = sectionsToUpdate.values
                // The second argument is the inverse of forceRefresh.
                FeedSectionUpdater.refreshSections(sectionsToRefresh, !forceRefresh, pageCount)
            }
        }
    }

    // A section whose service is not "flipboard" counts as a social source even if it is a
    // profile; the profile check applies only to flipboard sections.
    private val Section.sectionType: TocFilterType
        get() {
            return when {
                serviceOrDefault != "flipboard" -> TocFilterType.SOCIAL_SOURCES
                isProfile -> TocFilterType.PROFILES
                else -> {
                    TocFilterType.MAGAZINES
                }
            }
        }

    // Zeroing lastUpdateTime makes every section fail the ten-minute check, but only those near
    // the visible range are refreshed here.
    fun refreshAll() {
        FlipboardManager.instance.user.sections.forEach {
            it.lastUpdateTime = 0L
        }
        refreshStaleSections(true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // Logs a toc enter event on each restore. The rearrange hint runs after a one-second delay,
    // tied to overlayFrame by bindToView, and only while the stored flag is still false.
    override fun restoreState(arguments: Bundle?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        event.set(UsageEvent.CommonEventData.type, "all")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        if (showRearrangeHint && !AppPreferences.settingsPreferences.getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .observeOnMainThread()
                    .doOnNext {
                        val tooltip = f.i.a.l_2.z0(flipboardActivity)
                        tooltip.s0(R.string.toc_rearrange_hint)
                        tooltip.R(6000L)
                        tooltip.G(true)
                        tooltip.k0(overlayFrame)
                        // Stores the flag so the hint is shown at most once across sessions.
                        AppPreferences.settingsPreferences.edit {
                            putBoolean("has_show_rearrange_hint", true)
                        }
                    }
                    .bindToView(overlayFrame)
                    .subscribe()
        }
    }

    override val view: View get() = contentView

    override fun release() {

    }
}
