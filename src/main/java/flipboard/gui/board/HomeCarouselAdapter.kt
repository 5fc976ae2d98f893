/*
 * Feeds a ViewPager of home boards: page 0 is the user's cover stories section, then one page per
 * favorite section in the order given to setFavorites, then a board-creator page last. Each
 * setFavorites call rebuilds the list of BoardCard tags. The ViewPager then matches its live views
 * to the new list through getItemPosition, which finds each section by remote id and moves the
 * live presenter onto the new tag. Section pages are SectionSpacePresenter views whose presenters
 * are destroyed with their page or when the activity is destroyed. Scroll progress toward the last
 * page drives the title layout and the creator view, and stale-section refreshes wait until a
 * non-empty favorites list has arrived.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.experiments2.NglExperiment
import app.feed.packages.SectionLayoutView
import app.res.R
import app.util.getThemeBoolean
import app.util.observeOnMainThread
import com.trello.rxlifecycle4.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindDimen
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SectionSpacePresenter
import flipboard.util.CrashReporter
import flipboard.util.bindToActivity
import java.util.concurrent.TimeUnit

/**
 * Acts at once as the pager's adapter, its page-change listener and the title layout's element
 * source; init wires all three to the given viewPager.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionLayoutView.SectionModel,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.TitleElements {

    /**
     * Changed only by onPageSelected and starts at 0, so until the first selection the cover
     * stories page counts as selected.
     */
    var selectedPosition = 0
        private set

    var boardCreationView: BoardCreator? = null
        private set

    /**
     * Index of the creator card, which setFavorites always appends last; after init there are at
     * least two pages, so this is at least 1.
     */
    val lastPosition get() = count - 1

    /**
     * Page index plus saved presenter bundle, used once by the first instantiateItem at that index
     * and then cleared.
     */
    private var pendingRestoreState: Pair<Int, Bundle>? = null
    /**
     * Set by the first non-empty setFavorites; until then refreshWhenReady only records
     * pendingRefresh, which setFavorites later acts on.
     */
    private var sectionsLoaded = false
    private var pendingRefresh = false
    /**
     * Last value given to setFlipOpen, reapplied without animation when the selected page is built
     * later.
     */
    private var flipOpen = false

    private var onCreateBoardClickListener: (TopicInfo) -> Unit = onCreateBoardClickListener
    private var pages: List<BoardCard> = emptyList() // Holds pages currently displayed by the adapter
    private val topOffset by activity.bindDimen(R.dimen.home_carousel_top_offset)
    private val bottomOffset by activity.bindDimen(R.dimen.home_carousel_bottom_offset)
    /**
     * Remote ids of the favorite sections only, not cover stories; used to filter title change
     * events.
     */
    private var sectionIds: List<String> = emptyList()


    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps up to two pages on each side of the current one instantiated, so their presenters
        // survive short swipes.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)

        // Gives the pager the cover stories and creator pages before any favorites arrive, so the
        // count is never zero.
        setFavorites(emptyList())

        // Update title when a section in the carousel has changed
        sectionTitleBus.events()
            .filter { sectionIds.contains(it.remoteid) }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext {
                // Events are filtered to the favorites' ids and debounced by 200 ms, so a burst of
                // title changes causes one setElements call on the main thread.
                slidingTitleLayout.setElements(this)
            }
            .bindToActivity(activity)
            .subscribe()

        // On activity DESTROY, every presenter still held by a section card gets onDestroy.
        activity.lifecycleEvents()
            .filter { it == ActivityEvent.DESTROY }
            .doOnNext { destroyAllPages() }
            .ignoreElements()
            .subscribe()
    }

    /**
     * Positions follow list order: for sections [A, B], cover stories is 0, A is 1, B is 2 and the
     * creator card is 3.
     */
    fun setFavorites(sectionList: List<Section>) {
        homeCarouselLog.d { "[setFavorites] ${sectionList.map { it.displayTitle }}" }

        val newPages = ArrayList<BoardCard>(sectionList.size + 3)
        val coverStories = FlipboardManager.instance.user.coverStories
        newPages.add(BoardCard.SectionCard(position = 0, section = coverStories))
        sectionList.forEach {
            newPages.add(BoardCard.SectionCard(position = newPages.size, section = it))
        }
        sectionIds = sectionList.map { it.remoteId }
        newPages.add(BoardCard.CreatorCard(position = newPages.size))

        pages = newPages
        homeCarouselLog.d { "               -> $pages" }

        slidingTitleLayout.setElements(this)
        // Makes the ViewPager call getItemPosition for each live view to decide whether it moves,
        // stays or is destroyed.
        notifyDataSetChanged()

        // An empty list, such as the call from init, does not mark sections as loaded, so refresh
        // requests keep waiting.
        if (sectionList.isNotEmpty()) {
            if (pendingRefresh) {
                pendingRefresh = false
                refreshStaleSections()
            }
            sectionsLoaded = true
        }
    }

    fun setPendingRestoreState(state: Pair<Int, Bundle>?) {
        pendingRestoreState = state
    }

    override fun getCount(): Int = pages.size

    override fun getTitleCount(): Int = count

    /**
     * Section pages pick the light or dark masthead logo from the theme attribute; the creator
     * card has no image.
     */
    override fun getImage(position: Int): Image? {
        return when (val item = pages[position]) {
            is BoardCard.SectionCard -> {
                if (activity.getThemeBoolean(R.attr.useLightMastheadLogo)) {
                    item.section.meta.mastheadLogoLight
                } else {
                    item.section.meta.mastheadLogoDark
                }
            }
            else -> null
        }
    }

    override fun getSecondaryImage(position: Int): Image? {
        return when (val item = pages[position]) {
            is BoardCard.SectionCard -> item.section.meta.mastHeadAvatarLight
            else -> null
        }
    }

    /**
     * Besides removing the view, this releases what the page owned: the creator view reference, or
     * the section presenter and, when the page was the selected one, the flip-open state and the
     * activity's flipView.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val v = obj as View
        v.clearAnimation()
        container.removeView(v)

        val viewTag = v.tag
        homeCarouselLog.d { "[destroyItem] $viewTag : DESTROYED (was at $position)" }

        when (viewTag) {
            is BoardCard.CreatorCard -> {
                boardCreationView = null
            }
            is BoardCard.SectionCard -> {
                if (viewTag.position == selectedPosition) {
                    onFlipOpenStateChanged(false)
                    activity.flipView = null
                }

                val destroyedPresenter = viewTag.presenter
                destroyedPresenter?.onDestroy()
                viewTag.presenter = null
                // After setFavorites, getItemPosition may have copied this presenter onto a new
                // tag in pages; clearing it there too keeps getControllerAt from returning a
                // destroyed presenter.
                pages.forEach {
                    if (it is BoardCard.SectionCard && it.presenter === destroyedPresenter) {
                        it.presenter = null
                    }
                }
            }
        }

        // Drops views that were removed but still held for a disappearing animation.
        container.clearDisappearingChildren()
    }

    /**
     * Only the creator card, always last, is laid out full width.
     */
    override fun isFullWidth(position: Int): Boolean = isLastPosition(position)

    // Returns the title for a given page position
    override fun getTitle(position: Int): CharSequence {
        return when (val item = pages[position]) {
            is BoardCard.CreatorCard -> {
                val flipboardManager = FlipboardManager.instance
                if (flipboardManager.isTopicLocale) {
                    flipboardManager.appContext.getString(R.string.home_carousel_your_passion_title)
                } else {
                    flipboardManager.appContext.getString(R.string.home_carousel_your_passion_title_intl)
                }
            }
            is BoardCard.SectionCard -> {
                // Dynamic Today sections show their author name or the Today string; other
                // sections show the uppercased title, or "…" when it is null.
                if (item.section.isDynamicToday) {
                    item.section.authorName ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)
                } else {
                    item.section.displayTitle?.uppercase() ?: "…"
                }
            }
        }
    }

    /**
     * Called after notifyDataSetChanged with each live view. Example: favorites grow from one to
     * two, so the creator tag moves from 2 to 3, stores 3 and returns 3.
     */
    override fun getItemPosition(obj: Any): Int {
        val viewTag = (obj as View).tag as BoardCard

        return when (viewTag) {
            is BoardCard.CreatorCard -> {
                val newPos = lastPosition
                if (viewTag.position != newPos) {
                    homeCarouselLog.d { "[getItemPosition] $viewTag : ${viewTag.position} -> $newPos" }
                    viewTag.position = newPos
                    newPos
                } else {
                    homeCarouselLog.d { "[getItemPosition] $viewTag : UNCHANGED" }
                    POSITION_UNCHANGED
                }
            }
            is BoardCard.SectionCard -> {
                // A missing section is expected here when a favorite was removed, so no crash
                // report is sent.
                val newPos = indexOfSection(viewTag.section.remoteId, reportIfMissing = false)
                // A view is kept only if its section still exists and its presenter was built
                // under the current NGL setting; otherwise POSITION_NONE makes the pager destroy
                // it and instantiate a fresh page.
                if (newPos != POSITION_NONE && viewTag.presenter?.nglState == NglExperiment.isNglEnabled) {
                    val pageTag = pages[newPos] as BoardCard.SectionCard
                    // pages holds new BoardCard objects after setFavorites, so the live presenter
                    // is moved onto the new tag for getControllerAt to find.
                    if (pageTag !== viewTag) {
                        pageTag.presenter = viewTag.presenter
                    }
                    if (viewTag.position != newPos) {
                        homeCarouselLog.d { "[getItemPosition] $viewTag : ${viewTag.position} -> $newPos" }
                        viewTag.position = newPos
                        newPos
                    } else {
                        homeCarouselLog.d { "[getItemPosition] $viewTag : UNCHANGED" }
                        POSITION_UNCHANGED
                    }
                } else {
                    homeCarouselLog.d {
                        "[getItemPosition] $viewTag : REMOVED${
                            if (newPos != POSITION_NONE) " (disposing page view because NGL setting was modified)" else ""
                        }"
                    }
                    POSITION_NONE
                }
            }
        }
    }

    /**
     * The creator page is pinned only in topic locales.
     */
    override fun isPinned(position: Int): Boolean {
        return FlipboardManager.instance.isTopicLocale && isLastPosition(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]

        val view = when (page) {
            is BoardCard.CreatorCard -> {
                val creationView = BoardCreator(activity, onCreateBoardClickListener)
                val flipView = FrameLayout(container.context)
                flipView.tag = page
                flipView.addView(creationView.contentView)
                container.addView(flipView)
                boardCreationView = creationView
                flipView
            }
            is BoardCard.SectionCard -> {
                // A saved state whose index differs from this position stays pending; a matching
                // one is used once, then cleared so later rebuilds start fresh.
                val savedState = pendingRestoreState?.takeIf { it.first == position }?.also {
                    pendingRestoreState = null
                }
                val presenter = SectionSpacePresenter(
                    activity = activity,
                    model = model,
                    rootSection = page.section,
                    navFrom = "home_carousel",
                    showSidebar = false,
                    hasTopMargin = true,
                    refreshOffset = topOffset + bottomOffset,
                    showInActivity = false,
                    stateCallback = onFlipOpenStateChanged
                )
                presenter.onCreate(savedState?.second)
                page.presenter = presenter

                presenter.contentView.tag = page
                container.addView(presenter.contentView)
                presenter.contentView.apply {
                    // A page built while selected gets the current flip-open state without
                    // animation to match the rest of the screen.
                    if (position == selectedPosition) {
                        presenter.setFlipOpen(flipOpen, animate = false)
                    }
                }
            }
        }

        homeCarouselLog.d { "[instantiateItem] $page : NEW (added at $position)" }

        // The view itself is the pager's key object, which isViewFromObject relies on.
        return view
    }

    /**
     * Null when the selected page is the creator card or its presenter is not set.
     */
    fun getCurrentFeedItems(): List<FeedItem>? {
        return getControllerAt(selectedPosition)?.getCurrentFeedItems()
    }

    /**
     * The creator transition covers only the swipe from the last section page to the creator card.
     * Example: with four pages (lastPosition 3), scrolling from 2 at offset 0.25 gives
     * mathPosition 2.25 and transitionAmount 0.25; any scroll below page 2 gives 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val mathPosition = position + positionOffset
        val transitionAmount = when {
            mathPosition > lastPosition - 1f -> mathPosition - (lastPosition - 1f)
            else -> 0f
        }

        slidingTitleLayout.updateBoardCreatorPage(
            transitionAmount,
            finalScaleOnBoardCreatorPage = boardCreationView?.titleScale ?: 1f,
            finalTranslateXOnBoardCreatorPage = boardCreationView?.titleOffset ?: 0f
        )
        onScrollPositionChanged(transitionAmount)

        // Same value as transitionAmount, clamped to 0..1 before it reaches the creator view; in
        // the example it is 0.25.
        val transitionRange = mathPosition + 1 - lastPosition
        val clampedTransitionAmount = transitionRange.coerceIn(0f, 1f)

        boardCreationView?.updateTransition(clampedTransitionAmount)
    }

    override fun onPageSelected(position: Int) {
        selectedPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    fun getPageTag(position: Int): String {
        return when (pages[position]) {
            is BoardCard.CreatorCard -> "home_carousel_board_creation"
            is BoardCard.SectionCard -> "home_carousel_section"
        }
    }

    /**
     * Returns the first section page whose section matches the id. When nothing matches, it
     * returns POSITION_NONE, and by default reports the adapter's and the favorites cache's
     * contents.
     */
    fun indexOfSection(sectionId: String, reportIfMissing: Boolean = true): Int {
        pages.forEachIndexed { index, item ->
            if (item is BoardCard.SectionCard && item.section.matchesRemoteId(sectionId)) {
                return index
            }
        }
        if (reportIfMissing) {
            CrashReporter.reportException(
                RuntimeException("Section not found in Home Carousel"),
                "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FavoritesManager.getCachedValues()}"
            )
        }
        return PagerAdapter.POSITION_NONE
    }

    fun getSectionAt(position: Int): Section? {
        // Indexes pages directly, so position must be in range.
        return when (val item = pages[position]) {
            is BoardCard.SectionCard -> item.section
            else -> null
        }
    }

    fun getControllerAt(position: Int): BoardPresenter? {
        // getOrNull makes any out-of-range position return null.
        return (pages.getOrNull(position) as? BoardCard.SectionCard)?.presenter
    }

    fun isLastPosition(position: Int): Boolean {
        return position == lastPosition
    }

    /**
     * Calls onDestroy but leaves the presenter references on the cards.
     */
    fun destroyAllPages() {
        pages.forEach {
            if (it is BoardCard.SectionCard) {
                it.presenter?.onDestroy()
            }
        }
    }

    /**
     * Refreshes now if a non-empty favorites list has arrived, otherwise defers it to the next
     * such setFavorites call.
     */
    fun refreshWhenReady() {
        if (sectionsLoaded) {
            refreshStaleSections()
        } else {
            pendingRefresh = true
        }
    }

    /**
     * The state is stored before reaching the selected presenter, so a selected page built later
     * also picks it up.
     */
    fun setFlipOpen(open: Boolean) {
        flipOpen = open
        getControllerAt(selectedPosition)?.setFlipOpen(open, animate = false)
    }

    /**
     * Picks sections whose presenter is ready and whose last update is over 900,000 ms old; one
     * updated 16 minutes ago (960,000 ms) qualifies. The refresh is posted to the pager's message
     * queue, so it runs after the current work.
     */
    private fun refreshStaleSections() {
        val sectionsToRefresh = pages.asSequence().mapNotNull {
            (it as? BoardCard.SectionCard)?.presenter
        }.filter {
            it.isReady()
        }.mapNotNull {
            it.section
        }.filter {
            System.currentTimeMillis() - it.lastUpdateTime > 900_000L // 15 minutes
        }.toList()

        if (sectionsToRefresh.isNotEmpty()) {
            viewPager.post {
                FeedSectionUpdater.refreshSections(sectionsToRefresh, true)
            }
        }
    }

    /** The presenter of the page at [position]; null for the creator card or a page without a view. */
    fun presenterAt(position: Int): BoardPresenter? = getControllerAt(position)

    /** The section of the page at [position]; null for the creator card or a position out of range. */
    fun sectionAt(position: Int): Section? = (pages.getOrNull(position) as? BoardCard.SectionCard)?.section

    /** The remote id of the section at [position], or the page tag of the creator card. */
    fun remoteIdAt(position: Int): String = sectionAt(position)?.remoteId ?: getPageTag(position)

    /** The presenter state saved with the page index it belongs to; applied when that page is built. */
    fun restorePresenterState(state: Pair<Int, Bundle>?) = setPendingRestoreState(state)

    /** The feed items of the selected page. */
    fun getItems(): List<FeedItem> = getCurrentFeedItems().orEmpty()

    /** Activates or deactivates the selected page as the carousel is entered or released. */
    fun setActive(active: Boolean) {
        // Only the selected page's presenter is told; a creator card or absent presenter makes
        // this a no-op.
        presenterAt(selectedPosition)?.setPageActive(active, false)
    }

    /** When the app comes back to the foreground, sections that have gone stale are refreshed. */
    fun onActivityStarted() = refreshWhenReady()
}
