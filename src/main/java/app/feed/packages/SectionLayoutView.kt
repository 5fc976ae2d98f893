package app.feed.packages

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.video.AdSessionFlags
import app.events.AdSubscriber
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FloaterManager
import flipboard.gui.SectionRefreshLayout
import flipboard.flip.setActiveRecursive
import flipboard.gui.board.BoardPresenter
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionView
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.PromptManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.SectionSpacePresenter
import flipboard.util.FlipUtil
import flipboard.util.SocialActions
import flipboard.util.bindTo
import io.reactivex.rxjava3.core.Observable
import java.util.TreeMap
import java.util.WeakHashMap

/**
 * Shows a section as the package feed: a scrolling list of the section's items laid out in packages (covers,
 * groups, carousels) by [PackageFeedAdapter], with pull to refresh, more items loaded near the end, and ads placed
 * between the items.
 *
 * @param hasTopMargin whether the list starts below the status bar and a toolbar laid over it
 * @param showsSubsectionsBar whether a subsections bar of [subsectionsBarHeight] pixels lies over the top of the list
 * @param onSubsectionSelected called with the subsection (tab) the user picks in the feed
 * @param parentSection the section whose subsections [section] is one of, if any
 * @param tabs the subsections of [parentSection]
 * @param initialSection the section the screen was opened from, for usage events
 * @param feedItem the item the screen was opened from, for usage events
 */
class SectionLayoutView(
    private val activity: FlipboardActivity,
    private val model: SectionModel,
    override val section: Section,
    private val navFrom: String,
    private val showSidebar: Boolean,
    hasTopMargin: Boolean,
    showsSubsectionsBar: Boolean,
    subsectionsBarHeight: Int,
    private val onSubsectionSelected: (ValidSectionLink) -> Unit,
    parentSection: Section?,
    tabs: List<ValidSectionLink>?,
    parcelHolder: SectionSpacePresenter.ParcelHolder,
    initialSection: Section?,
    feedItem: FeedItem?
) : BoardPresenter {

    /**
     * What the screens showing sections keep across their presenters (their view model): where the user was in
     * each section, which sections showed their first ad, and the usage trackers and flip views of the sections.
     * Members without a body of their own keep their values per model.
     */
    interface SectionModel {
        /** Whether the item a section was opened to show has been shown, so it is not opened again. */
        var isPreselectConsumed: Boolean

        /** Where the user came from, for usage events. */
        var navFromValue: String
            get() = stateOf(this).navFrom
            set(value) {
                stateOf(this).navFrom = value
            }

        /** The id of the item at the top of each section's list when the user left it. */
        val savedItemIds: MutableMap<Section, String?>
            get() = stateOf(this).savedItemIds

        /** Whether each section has shown its first ad. */
        val shownInitialAd: MutableMap<Section, Boolean?>
            get() = stateOf(this).shownInitialAd

        /** The usage tracker of each section shown. */
        val sectionLayouts: MutableMap<Section, SectionUsageTracker?>
            get() = stateOf(this).sectionLayouts

        /** The flip view presenter of each section shown as pages. */
        val sectionViews: MutableMap<Section, SectionView>
            get() = stateOf(this).sectionViews

        /** Whether each section may be shown. */
        val sectionEnabled: MutableMap<Section, Boolean>
            get() = stateOf(this).sectionEnabled

        /** The title shown for each section. */
        val sectionTitles: MutableMap<Section, String>
            get() = stateOf(this).sectionTitles

        /** The screen's name in usage events. */
        val pageName: String
            get() = "section"

        companion object {
            /** The values of a model whose implementation keeps none of its own. */
            private class SectionModelState {
                var navFrom = "unknown"
                val savedItemIds = mutableMapOf<Section, String?>()
                val shownInitialAd = mutableMapOf<Section, Boolean?>()
                val sectionLayouts = mutableMapOf<Section, SectionUsageTracker?>()
                val sectionViews = mutableMapOf<Section, SectionView>()
                val sectionEnabled = mutableMapOf<Section, Boolean>()
                val sectionTitles = mutableMapOf<Section, String>()
            }

            private val states = WeakHashMap<SectionModel, SectionModelState>()

            @Synchronized
            private fun stateOf(model: SectionModel): SectionModelState = states.getOrPut(model) { SectionModelState() }
        }
    }

    private val layoutManager = LinearLayoutManager(activity)
    private val recyclerView = RecyclerView(activity)
    private val refreshLayout = SectionRefreshLayout(activity)

    /** The view to add to the screen. */
    val rootView: ViewGroup = FrameLayout(activity)

    private val floaterManager: FloaterManager
    private val placedAds = TreeMap<Int, FLAdManager.AdHolder>()
    private val adManager: AdManager
    private val adapter: PackageFeedAdapter
    private val usageTracker = model.sectionLayouts.getOrPut(section) {
        SectionUsageTracker(true, false, section, initialSection, feedItem)
    }
    private val audioController by lazy { FlipboardManager.instance.mediaManager }
    private var active = false
    private val activeItemViews = mutableSetOf<View>()
    private var created = false
    /** A refresh's or load-more's items are still on their way to the list (its Start seen, not yet its End). */
    private var receivingItems = false
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateActiveItems() }

    private val actionHandler = object : ActionHandler {
        override fun onItemClicked(item: ValidItem<FeedItem>, itemView: View) {
            SectionItemNavigator.openItem(item, section, 0, null, activity, true, itemView, navFrom, false)
        }

        override fun onItemMenu(item: FeedItem) {
            FeedItemActions.showItemOverflowMenu(activity, recyclerView, item, section)
        }

        override fun onLinkClicked(link: ValidSectionLink, navFrom: String?) {
            SectionLauncher.fromValidSectionLink(link, null, section).openSection(activity, navFrom ?: this@SectionLayoutView.navFrom)
        }

        override fun onClickSubsection(link: ValidSectionLink) {
            onSubsectionSelected(link)
        }

        override fun onOverflowClicked(button: View) {
            PopupMenu(activity, button).apply {
                menu.add(0, R.id.menu_social, 0, R.string.share)
                if (section.isProfile) {
                    menu.add(0, R.id.menu_block, 1, R.string.section_menu_block)
                }
                setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.menu_social -> SocialActions.fetchAndShareSection(activity, section, navFrom)
                        R.id.menu_block -> SocialActions.toggleBlock(section, activity)
                    }
                    true
                }
            }.show()
        }

        /** A section's metrics (followers, magazines) are its author's, so their profile opens. */
        override fun onMetricClicked(metricType: String) {
            openProfile()
        }

        override fun onContributorsClicked() {
            section.fetchContributors()
        }

        override fun onRecommendClicked(navFrom: String) {
            SocialActions.fetchAndShareSection(activity, section, navFrom)
        }

        override fun onMuteClicked() {
            SocialActions.toggleBlock(section, activity)
        }

        override fun onAudioToggle(item: AudioItem<FeedItem>) {
            if (audioController.isPlaying(item)) audioController.pause() else audioController.play(item, section)
        }

        /** The franchise's items leave the feed. */
        override fun optOut(franchiseItem: FranchiseItem<FeedItem>) {
            val indices = franchiseItem.items.mapNotNull { it.id }.map { adapter.indexOfItemById(it) }.filter { it >= 0 }.toSet()
            adapter.removeIndices(indices)
        }

        override fun openProfile() {
            section.meta.profileSectionLink?.let { SectionLauncher.fromSectionLink(it).openSection(activity, navFrom) }
        }

        override fun openUrl(url: String) {
            FlipUtil.openDetailUrl(activity, url, navFrom)
        }

        /**
         * Called when the list nears its end: the next page of items is asked for. A list still being handed a refresh's
         * items is at no end yet, although the section may already hold them all.
         */
        override fun onRefreshSection() {
            if (!receivingItems && section.canFetchMore && !section.isUpdating) {
                FeedSectionUpdater.loadMore(section)
            }
        }

        override fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem) {
            SocialActions.likeOrUnlikeItem(activity, section, item, itemForLikes, navFrom)
        }

        /** The item's flip button opens the flip sheet over the item, as the item menu's Flip does. */
        override fun onShareItem(item: FeedItem, itemView: View) {
            SocialActions.showFlipUi(activity, itemView, section, item, navFrom, null)
        }

        override fun onOverflowMenu(item: FeedItem, overflowButton: View, itemView: View, fullBleedImage: Boolean, showLiked: Boolean) {
            FeedItemActions.showItemOverflowMenu(activity, overflowButton, item, section, itemView, null, 0, showLiked, fullBleedImage, false)
        }
    }

    init {
        var topPadding = if (hasTopMargin) activity.resources.getDimensionPixelSize(R.dimen.status_bar_and_toolbar_height) else 0
        if (showsSubsectionsBar) {
            topPadding += subsectionsBarHeight
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.clipToPadding = false
        recyclerView.setPadding(0, topPadding, 0, 0)
        refreshLayout.addView(recyclerView)
        refreshLayout.setProgressViewOffset(false, topPadding, topPadding + activity.resources.getDimensionPixelSize(R.dimen.status_bar_height))
        refreshLayout.setOnRefreshListener { refreshItems() }
        rootView.addView(refreshLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        floaterManager = FloaterManager(rootView as FrameLayout, recyclerView)
        adManager = AdManager(activity, false, -1, AdSessionFlags(), { placedAds }) { holder -> placeAd(holder) }
        adapter = PackageFeedAdapter(activity, layoutManager, adManager, section, parentSection, tabs, parcelHolder, actionHandler,
            NativeAdViewController(activity, adManager), section.nglFeedConfig, section.isBundle || section.nglFeedConfig != null,
            activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels)
        recyclerView.addItemDecoration(adapter.itemDecoration)
        recyclerView.adapter = adapter
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = updateActiveItems()
        })
    }

    /** The item views on screen are active (an ad's impression starts), the others not. */
    private fun updateActiveItems() {
        val shown = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }.filter { rootView.isShown && it.getLocalVisibleRect(Rect()) }.toSet()
        (activeItemViews - shown).forEach { setActiveRecursive(it, false) }
        (shown - activeItemViews).forEach { setActiveRecursive(it, true) }
        activeItemViews.clear()
        activeItemViews += shown
    }

    private fun placeAd(holder: FLAdManager.AdHolder) {
        adapter.placeAd(holder, adManager.lastPlacedAdIndex + 1, layoutManager.findLastVisibleItemPosition(), floaterManager) {
            adManager.handleBrandSafetyDrop(holder, section, floaterManager)
        }
        holder.ad.item?.id?.let { id ->
            val index = adapter.indexOfItemById(id)
            if (index >= 0) {
                placedAds[index] = holder
            }
        }
    }

    /** Feeds the section's items to the adapter: those in hand first, then those of each refresh and load-more. */
    private fun subscribeToItems() {
        Observable.merge(section.itemsObservable, section.updates.observable)
            .observeOnMainThread()
            .bindTo(rootView)
            .doOnNext { emission ->
                when (emission) {
                    is Section.Emission.Start -> {
                        receivingItems = true
                        if (!emission.isLoadMore) {
                            adapter.reset()
                            placedAds.clear()
                        }
                    }
                    is Section.Emission.ItemEmission -> emission.item.toValidItem()?.let { adapter.addFeedItem(it) }
                    is Section.Emission.End -> {
                        receivingItems = false
                        adapter.flushPending()
                        refreshLayout.isRefreshing = false
                        restoreScrollPosition()
                        adManager.loadAd(section, section.remoteId, adapter.itemCount, layoutManager.findLastVisibleItemPosition(),
                            adManager.lastPlacedAdIndex, adapter.itemCount, FlipboardManager.instance.isTabletDevice, floaterManager,
                            { adapter.getBrandSafetyRange(layoutManager.findLastVisibleItemPosition(), it) }, emission.isLoadMore)
                    }
                    is Section.Emission.Failure -> {
                        receivingItems = false
                        refreshLayout.isRefreshing = false
                    }
                    is Section.Emission.Message -> PromptManager.showReloginDialog(section.serviceOrDefault, section.remoteId, emission.text, true)
                    is Section.Emission.Refreshing -> refreshLayout.isRefreshing = !emission.isLoadMore
                    else -> Unit
                }
            }
            .subscribe(AdSubscriber())
        // A hidden item, and the items of a source the user mutes, give way to the hidden message (the flip layout's pages do the same).
        FlipboardManager.instance.user.itemEventBus.messages
            .observeOnMainThread()
            .bindTo(rootView)
            .doOnNext { event -> adapter.updateItemStatus(event.sequence, (event as? UserSession.ItemHiddenEvent)?.item) }
            .subscribe(AdSubscriber())
    }

    /** Scrolls back to the item the user left the section at, once it is in the list. */
    private fun restoreScrollPosition() {
        val itemId = model.savedItemIds[section] ?: return
        val index = adapter.indexOfItemById(itemId)
        if (index >= 0) {
            layoutManager.scrollToPositionWithOffset(index, 0)
            model.savedItemIds.remove(section)
        }
    }

    private fun rememberScrollPosition() {
        adapter.getTopVisibleItem()?.id?.let { model.savedItemIds[section] = it }
    }

    fun addScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(listener)
    }

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(listener)
    }

    /* BoardPresenter */

    override val isEnabled: Boolean
        get() = showSidebar

    override val isAttached: Boolean
        get() = rootView.isAttachedToWindow

    override val saveState: Bundle?
        get() {
            rememberScrollPosition()
            return Bundle().apply { putParcelable("layout", layoutManager.onSaveInstanceState()) }
        }

    override val isFirstPage: Boolean
        get() = layoutManager.findFirstCompletelyVisibleItemPosition() <= 0

    override val isDisplayed: Boolean
        get() = true

    override val nglState: Boolean
        get() = true

    override val currentItems: List<FeedItem>?
        get() = adapter.getVisibleItems().mapNotNull { (it as? ItemPackageItem<*>)?.item?.legacyItem }

    override fun onCreate(savedInstanceState: Bundle?) {
        created = true
        subscribeToItems()
        savedInstanceState?.getParcelable<android.os.Parcelable>("layout")?.let { layoutManager.onRestoreInstanceState(it) }
        usageTracker?.reportSectionEnter(section, navFrom)
    }

    override fun getBundle(): Bundle? = saveState

    override fun scrollToPosition(position: Int) {
        recyclerView.scrollToPosition(position)
    }

    override fun setCurrentPage(pagePosition: Int) {
        layoutManager.scrollToPositionWithOffset(pagePosition, 0)
    }

    override fun reloadCurrentPage() {
        adapter.notifyDataSetChanged()
    }

    override fun getFeedItems(): MutableList<FeedItem> = section.items.toMutableList()

    override fun clearFeedItems() {
        adapter.reset()
        placedAds.clear()
    }

    override fun setRefreshing(isRefreshing: Boolean, animate: Boolean) {
        refreshLayout.isRefreshing = isRefreshing
    }

    override fun refreshItems() {
        if (!FeedSectionUpdater.refreshSection(section, false)) {
            refreshLayout.isRefreshing = false
        }
    }

    override fun setFullscreen(fullscreen: Boolean, animate: Boolean) {
        refreshLayout.isEnabled = !fullscreen
    }

    override fun setFlipOpen(open: Boolean, animate: Boolean) {
        setActive(open, animate)
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        if (this.active == active) return
        this.active = active
        if (active) usageTracker?.resume() else usageTracker?.pause()
    }

    override fun isEmpty(): Boolean = adapter.itemCount == 0

    override fun isReady(): Boolean = created && !section.isUpdating

    override fun onStop() {
        rememberScrollPosition()
        usageTracker?.reportSectionView(section, navFrom)
    }

    override fun onRestart() {
        usageTracker?.reportSectionEnter(section, navFrom)
    }

    override fun onDestroy() {
        rememberScrollPosition()
        adManager.destroy()
        // The window's observer holds the listener; the list may already be detached from it.
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        recyclerView.adapter = null
    }
}
