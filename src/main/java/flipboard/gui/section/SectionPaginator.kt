/*
 * Turns a section's stream of feed items into an ordered list of pages (Group objects) and posts
 * every new list to notifyChanged on the main thread. restoreState subscribes handleSectionEvents
 * to the section's updates. Streamed items collect in ungroupedItems through addItem, and
 * fetchMoreFor lays them out into pages once a screen size is known, asking FeedSectionUpdater for
 * more as the reader nears the end. Every assignment to groups rebuilds groupedItemSet, clamps
 * currentPage and may start the ad fetch. Ads are then spliced in by placeAdNow (native) and
 * placeFullPageAdNow (full page), alongside follow cards, a favorite cover and a rate-me item.
 * destroy disposes the subscriptions and ad web views created along the way.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import app.events.AdSubscriber
import app.res.R
import app.store.JsonHelper
import app.usage.UsageLogger
import app.util.DisplayUtil
import app.util.observeOnIo
import app.util.observeOnMainThread
import app.util.subscribeOnComputation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.activities.FlipboardActivity
import flipboard.app.AppLifecycle
import flipboard.app.PrivacyConsent as ConsentManager
import flipboard.app.AppState as GdprManager
import flipboard.app.flipping.event.FlipEvent
import flipboard.app.flipping.event.FlipEventType
import flipboard.gui.Toaster
import flipboard.gui.board.AdTracker
import flipboard.gui.board.AdWebViewUtils
import flipboard.gui.section.item.MraidAdItemView
import flipboard.io.SectionCache
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.ActivityTypes
import flipboard.service.FLAdManager
import flipboard.service.FeedItemCache
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.PromptManager
import flipboard.service.Section
import flipboard.service.isCached
import flipboard.service.isEditable
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyChecker
import flipboard.util.CrashReporter
import flipboard.util.HappyUserTracker
import flipboard.util.bindTo
import flipboard.util.filterForInternalListBrandSafety
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty

/**
 * Calculates the Group list representing each page in a Section. An update to the Items in the Section will trigger an
 * updated list of Groups to be delivered to the notifyChanged callback.
 *
 * @param section The section to show.
 * @param notifyChanged A function that will be called whenever a change has been made to the groups for this section. This can be used to notify a controller or UI.
 * @param isSectionCoverAllowed When true, section cover items are left out of the pages.
 * @param getActivity A function that can return the activity this SectionPaginator is used in.
 */
class SectionPaginator(
        val section: Section,
        val notifyChanged: (List<Group>) -> Unit,
        private val isSectionCoverAllowed: Boolean,
        val getActivity: () -> FlipboardActivity?,
        val showsSimilarArticles: Boolean,
        val similarArticleHandler: RelatedStoriesLoader,
        val usageTracker: SectionUsageTracker,
    val originalNavFrom: String) {

    /**
     * Created in init for this section's remoteId; its callback hands each received ad to
     * adCallback.
     */
    var adManager: FLAdManager
        private set

    /**
     * Index of the page in view. The groups setter clamps it into 0..groups.size-1, so it is 0
     * whenever there are no groups.
     */
    private var currentPage = 0

    /**
     * Subscription to the section event stream made in restoreState; destroy disposes it.
     */
    private var pageSubscription: Disposable? = null
    /**
     * Consent listeners added by restoreState. destroy sets this to null, after which the ?.add
     * calls in restoreState add nothing.
     */
    private var subscriptions: MutableList<Disposable>? = arrayListOf()

    /**
     * Marker pages reused across updates. Code adds each one only after a contains check or a
     * removal, and removes them by value with minus.
     */
    private val loadingGroup = GroupFactory.createLoadingGroup()
    private val endOfFeedGroup = GroupFactory.createNoContentGroup()
    /**
     * Set once a follow card is inserted, or once the sidebar data rules it out; after that, later
     * page selections skip the sidebar lookup.
     */
    private var topicCardAdded = false
    private var magazineCardAdded = false
    /**
     * Holds only the latest sidebar subscription: each insert*Card call overwrites it, and destroy
     * disposes the one held here.
     */
    private var sidebarSubscription: Disposable? = null

    /**
     * Native ad waiting for enough pages. placeAdNow clears it once the ad is placed or dropped,
     * and maybeFetchAdsNow clears it when the ad manager is reset.
     */
    private var pendingAd: FLAdManager.AdHolder? = null
    /**
     * Keeps routing of a preselected first item to a single time for this paginator.
     */
    private var preselectedHandled = false
    /**
     * Makes the end_of_feed usage event fire only once.
     */
    private var endOfFeedLogged = false

    /**
     * Source label, "network" by default. The cached-item path in restoreState changes it to
     * "cached", and CacheLoadConsumer changes it to "cache".
     */
    var navFrom: String = "network"
        private set

    /**
     * True after a fresh fetch starts while pages are already shown. New layouts then start from
     * an empty list and replace the shown pages only once the result is non-empty. Items are also
     * not checked against already grouped items while it is set.
     */
    private var cacheMode: Boolean = false

    /**
     * maybeFetchAdsNow needs this true; setting it to true also calls maybeFetchAdsNow through
     * BooleanDelegate.
     */
    var entered: Boolean by BooleanDelegate(false)

    /**
     * Set true whenever pages are rebuilt from scratch. maybeFetchAdsNow sets it false after
     * resetting the ad manager, so the reset happens once per rebuild.
     */
    private var adsNeedInit: Boolean by BooleanDelegate(true)

    /// "ungroupedItems" is accessed from the section worker thread and from several subscriptions; its setter is
    /// synchronized.
    private var ungroupedItems: List<FeedItem> = emptyList()
    /**
     * Drops repeats by equality and reports them. Outside cache mode it also drops non-ad items
     * already on a page. Example: [A, A, B] with B already grouped stores [A] and reports one
     * duplicate of each kind.
     */
    @Synchronized
    set (items) {
        val uniqueItems = items.distinct()
        val numberDuplicates = items.size - uniqueItems.size
        if (numberDuplicates > 0) {
            CrashReporter.reportException(IllegalStateException("Duplicate ungrouped items in paginator"),
                    "There were $numberDuplicates duplicate items. Section is ${section.remoteId}")
        }

        field = if (cacheMode) {
            uniqueItems
        } else {
            // Non-ad items that are already in a group are duplicates
            val partitionedItems = uniqueItems.groupBy { it.getFlintAd() == null && groupedItemSet.contains(it) }
            val newItems = partitionedItems[false] ?: emptyList()
            val replacedItems = partitionedItems[true] ?: emptyList()
            if (replacedItems.isNotEmpty()) {
                for (item in replacedItems) {
                    // Each dropped item is written to the crash log as JSON, and then a single
                    // exception is reported for the whole batch.
                    val log = FirebaseCrashlytics.getInstance()
                    log.log("Duplicate item: ${JsonHelper.toJson(item)}")
                    val flintAd = item.getFlintAd()
                    if (flintAd != null) {
                        log.log("Ad for dupe: $flintAd")
                    }
                }
                CrashReporter.reportException(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        "There were ${replacedItems.size} duplicate items. Section is ${section.remoteId}")
            }
            newItems
        }
    }

    /**
     * Flat set of every item on any page, rebuilt by the groups setter; used for duplicate checks
     * and by containsItem.
     */
    private var groupedItemSet: Set<FeedItem> = emptySet()

    /// "groups" is accessed from the section worker thread and from several subscriptions; its setter is synchronized.
    var groups: List<Group> = emptyList()
    /**
     * Every assignment rebuilds groupedItemSet, clamps currentPage, posts notifyChanged and may
     * start the ad fetch, so changes go through assigning a new list. The posted callback reads
     * groups when it runs, so it may see a later list than value.
     */
    @Synchronized
    set (value) {
        val itemSet = mutableListOf<FeedItem>()
        value.forEach { itemSet += it.items }

        groupedItemSet = itemSet.toSet()
        field = value

        // Example: with currentPage 7 and 5 new groups, currentPage becomes 4; with no groups it
        // becomes 0.
        currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
        FlipboardManager.instance.runFunctionOnMainThread {
            notifyChanged(groups)
        }
        maybeFetchAdsNow()
    }

    val isFavoriteCoverShown: Boolean
        get() = isFavoriteCover(groups)

    /**
     * Pages in one ad insertion range plus the ad prep pages plus one; for example, a range of 4
     * and a prep of 2 give 7. It is read live from AdTracker on each use.
     */
    private val pageSize get() = AdTracker.getFlippingInsertionRange() + AdTracker.getFlippingAdPrep() + 1

    /**
     * Set by setScreenSize. Layouts and covers are built only while both values are above zero,
     * and the ad manager's size provider reads them.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Property delegate that calls maybeFetchAdsNow each time the flag is set to true, even if it
     * was already true; setting false only stores the value.
     */
    inner class BooleanDelegate(private var flag: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return flag
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            flag = value
            if (value) {
                maybeFetchAdsNow()
            }
        }
    }

    /**
     * The size provider reads screenWidth and screenHeight at call time, so it reports 0x0 until
     * setScreenSize runs.
     */
    init {
        // Initialize the ad manager for this section
        adManager = FLAdManager.createForSection(section.remoteId, object : FLAdManager.SizeProvider {
            override fun getSize(): Point {
                return Point(screenWidth, screenHeight)
            }
        }) { adHolder ->
            adCallback(adHolder)
        }
    }

    @Synchronized
    private fun adCallback(adHolder: FLAdManager.AdHolder) {
        val log = PaginatorLogs.getPaginatorLog()
        if (log.isEnabled) log.d("Got ad: $adHolder.ad")
        FlipboardManager.instance.runFunctionOnMainThread {
            pendingAd = adHolder
            placeAdNow()
            placeFullPageAdNow()
        }
    }

    /**
     * Adds side effects that feed the paginator and passes emissions through unchanged, so nothing
     * happens until the result is subscribed. fetchedStarted is local to each call, so each
     * wrapped stream tracks its own Start event.
     */
    private fun handleSectionEvents(observable: Observable<Section.Emission>): Observable<Section.Emission> {
        var fetchedStarted = false
        return observable.doOnNext { event ->
            val log = PaginatorLogs.getPaginatorLog()
            if (log.isEnabled) log.d("Got event of type ${event.javaClass.simpleName} for ${section.displayTitle}")

            when (event) {
                is Section.Emission.ItemEmission -> {
                    // Outside cache mode, an item whose source URL matches any grouped item is
                    // skipped, even if it is a different object.
                    val duplicate = !cacheMode && groupedItemSet.any { it.hasSameSourceUrl(event.item) }
                    // Items are skipped before Start, when the item is muted, or when a
                    // grouped item has the same source URL outside cache mode.
                    if (!fetchedStarted || section.isMuted(event.item) || duplicate) {
                        return@doOnNext
                    }

                    addItem(event.item)
                }
                is Section.Emission.Message -> {
                    // The message text goes to the relogin dialog unchanged.
                    PromptManager
                            .showReloginDialog(section.serviceOrDefault, section.remoteId, event.text, showsSimilarArticles)
                }
                is Section.Emission.Refreshing -> {
                    // Only appends the spinner page; addLoadingGroup does nothing if one is
                    // already there.
                    addLoadingGroup()
                }
                is Section.Emission.Start -> {
                    // From here on, this stream accepts ItemEmissions.
                    fetchedStarted = true
                    if (!event.isCached) {
                        // A fresh fetch clears the existing groups.
                        synchronized(this) {
                            // The end card is removed. cacheMode turns on only when pages are
                            // already visible, so those pages stay until fetchMoreFor has
                            // something new. Setting adsNeedInit re-runs maybeFetchAdsNow.
                            groups -= endOfFeedGroup
                            // Example: with regular pages on screen, cacheMode becomes true, so
                            // the next fetchMoreFor lays out from an empty list and swaps in the
                            // result in one assignment.
                            cacheMode = hasRegularPages() || isFavoriteCoverShown
                            similarArticleHandler.clearSeen()
                            ungroupedItems = emptyList()
                            addLoadingGroup()
                            adsNeedInit = true
                        }
                    } else {
                        // A cached start keeps the current pages and only adds a spinner.
                        addLoadingGroup()
                    }
                }
                is Section.Emission.End -> {
                    if (!fetchedStarted) {
                        // No start event was seen, so add everything at the end.
                        if (!event.isCached) {
                            // A non-cached end resets the pages to just the spinner before the
                            // whole item list is paginated.
                            groups = listOf(loadingGroup)
                            adsNeedInit = true
                        }
                        // Takes every section item at once. The setter still drops duplicates and,
                        // outside cache mode, items that are already grouped.
                        ungroupedItems = section.items
                        val log = PaginatorLogs.getPaginatorLog()
                        if (log.isEnabled) log.d("Paginating at the end, because we missed the fetch_started")
                        // Tablets pass 5 and phones 3, the same split used by the other callers of
                        // fetchMoreFor.
                        val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
                        fetchMoreFor(numberToLoad)
                    }

                    // Similar-article sections get the favorite cover as their first page once the
                    // items are in, with page arrows only if items remain ungrouped.
                    if (showsSimilarArticles && !isFavoriteCoverShown && !cacheMode) {
                        replaceFirstGroup(ungroupedItems.isNotEmpty())
                    }

                    if (section.isOwnedFeed) {
                        // Fetch the next page and remove the loading spinner.
                        fetchMoreFor(1)
                        if (groups.contains(loadingGroup)) {
                            groups -= loadingGroup
                        }
                    } else {
                        // Other feeds ask for more only when the page buffer runs short; see
                        // fetchMoreIfNeeded.
                        fetchMoreIfNeeded(currentPage)
                    }

                    // Handle a new item that should be selected
                    val activity = getActivity()
                    // Only the first section item can be preselected, and preselectedHandled keeps
                    // its routing to a single time.
                    val item = section.items.firstOrNull()?.toValidItem()
                    if (activity != null && item != null) {
                        if (section.items.firstOrNull()?.preselected == true && !preselectedHandled) {
                            preselectedHandled = true
                            DisplayUtil.runOnMainThread {
                                routeItem(item, section, adManager.getPagesSinceLastAd(), null, activity, true, null, originalNavFrom)
                                activity.overridePendingTransition(0, 0)
                                // An owned feed holding only that item also finishes the section
                                // activity, leaving the routed item in front.
                                if (section.items.size == 1 && section.isOwnedFeed) {
                                    activity.finish()
                                }
                            }
                        }
                    }
                }
                is Section.Emission.Failure -> {
                    // A failed fetch leaves cache mode, so later layouts build on the shown pages
                    // again.
                    cacheMode = false
                }
                // Empty and MetadataProcessed change nothing in the pages.
                else -> {}
            }
        }
    }

    @Synchronized
    private fun fetchMoreIfNeeded(pageIndex: Int) {
        val threshold = pageSize.coerceAtLeast(5)
        if (section.endOfList) {
            if (groups.contains(loadingGroup)) {
                groups -= loadingGroup
            }
            if (!groups.contains(endOfFeedGroup)) {
                groups += endOfFeedGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - pageIndex < threshold && section.canFetchMore && !section.isOwnedFeed) {
            val log = PaginatorLogs.getPaginatorLog()
            if (log.isEnabled) log.d("Fetching more")
            FeedSectionUpdater.loadMore(section)
            // The spinner is added only if the load actually set the section updating.
            if (section.isUpdating) {
                addLoadingGroup()
            }
        }
    }

    @Synchronized
    private fun fetchMoreFor(requiredSize: Int) {
        // Example: if the numbered template holds N items, a numbered non-owned section does
        // nothing while fewer than N items wait.
        if (!section.isOwnedFeed && section.meta.numbered && ungroupedItems.size < GroupFactory.numberedTemplate.numberOfItems) {
            // This section is numbered, and we need to fill a page, and we don't have enough items, so do nothing
            return
        }

        val originalGroups = if (cacheMode) {
            // When caching, don't use the grouped items (they all come from the cached state)
            emptyList<Group>()
        } else {
            groups
        }
        var newGroups = originalGroups

        // Reads newGroups as it grows, so the third test trips sooner as the loop below adds
        // pages.
        fun pageBufferFull(): Boolean {
            // Editable sections may buffer no more than max(pageSize, 3) pages beyond currentPage.
            val bufferThreshold = pageSize.coerceAtLeast(3)

            // The page buffer is full if:
            // 1. there are no ungrouped items
            return getUnseenUngroupedItems().isEmpty()
                    // 2. the section is editable, has regular pages, and has fewer ungrouped items than required (or
                    //    isn't entered yet)
                    || section.isEditable && hasRegularPages() && (ungroupedItems.size < requiredSize || !entered)
                    // 3. the section is editable AND we already have a page buffer's worth of groups
                    || section.isEditable && newGroups.size - currentPage > bufferThreshold
        }

        // The plain layout path runs for ordinary sections, and for similar-article sections whose
        // cover is already first.
        if (!showsSimilarArticles || isFavoriteCover(newGroups)) {
            // Each pass removes the items it placed from ungroupedItems, which moves
            // getUnseenUngroupedItems on to the next item.
            while (!pageBufferFull() && screenWidth > 0 && screenHeight > 0) {
                // Only the first unseen item decides the path for this pass;
                // getUnseenUngroupedItems also applies brand-safety filtering against the shown
                // pages.
                val item = getUnseenUngroupedItems().first()
                val flintAd = item.getFlintAd()

                // Companion ads get a page of their own
                val companionAd = flintAd?.companion_ads?.firstOrNull()
                var adGroup: Group? = null
                // An outside-carousel companion ad gets an ad page. With index -2 it goes before
                // the item's pages; otherwise it goes after them, at the bottom of the pass.
                if (flintAd != null && companionAd?.companion_ad != null && companionAd.isOutsideCarousel) {
                    val carouselAd = FLAdManager.AdHolder(companionAd.companion_ad, flintAd.getBestAssetToDisplay(screenWidth, screenHeight, false))

                    adGroup = GroupFactory.createAdGroup(section, carouselAd)
                    if (companionAd.index == -2) {
                        newGroups += adGroup
                        adGroup = null
                    }
                }

                val dfpCompanionAd = flintAd?.dfp_companion_ad
                // A DFP companion ad replaces any pending companion page with a page for its own
                // item, placed after the item's pages.
                if (dfpCompanionAd != null) {
                    adGroup = GroupFactory.createItemGroup(section, dfpCompanionAd.ad.item)
                }

                // There's a groupedItem
                if (item.isGroup()) {
                    // The group item is taken off by itself, as the head of ungroupedItems may be
                    // an item that brand safety keeps back.
                    newGroups = if (item.isStoryBoard()) {
                        (newGroups + Group(section, GroupFactory.getDefaultTemplate(), item, Group.PageType.REGULAR)) - loadingGroup
                    } else {
                        (newGroups + GroupFactory.createFranchiseGroups(section, item, newGroups.filter { it.pageType == Group.PageType.REGULAR }, screenWidth, screenHeight)) - loadingGroup
                    }
                    ungroupedItems -= item
                } else {
                    // Header padding applies only to the first real page; the marker pages are
                    // ignored.
                    val noGroupsYet = newGroups.filterNot { it == loadingGroup || it == endOfFeedGroup }.isEmpty()
                    // Example: a screen height of 1000 with a 200 px header leaves 800 px for the
                    // first page of a Flipboard-service section.
                    val height = when {
                        section.isFlipboardService && noGroupsYet -> // pad the top of the feed to account for the header
                            screenHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_header_height)
                        section.isTopic && noGroupsYet -> // pad the top of the feed to account for the topic image/description
                            screenHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.topic_header_height)
                        else -> {
                            screenHeight
                        }
                    }

                    // There's no grouped item, so try to form some more groups
                    val result = GroupFactory.layoutItems(section, getUnseenUngroupedItems(), newGroups.filter { it.pageType == Group.PageType.REGULAR }, mutableListOf(), screenWidth, height, false)

                    // layoutItems returns an optional new page and the items it used; those items
                    // leave ungroupedItems even when no page comes back.
                    result.first?.let {
                        newGroups = (newGroups + it) - loadingGroup
                    }
                    ungroupedItems -= result.second
                }

                // The companion page lands after the pages built in this pass.
                if (adGroup != null) {
                    newGroups += adGroup
                }
            }
        } else {
            // This is a similar article section, so make the favorite cover. It will own all the items that should be in the
            // first group.
            if (screenWidth > 0 && screenHeight > 0) {
                // The cover takes its items out of ungroupedItems and goes in front of the
                // existing pages, without arrows.
                val coverGroup = buildFavoriteCover(false)
                if (coverGroup != null) {
                    newGroups = newGroups.toMutableList().apply {
                        add(0, coverGroup)
                    }
                }
            }
        }

        // If there aren't any more pages to fetch, and the section is a user section, display the end of feed card.
        if (section.isOwnedFeed && (section.endOfList || section.items.filterNot { it.isSectionCover() }.isEmpty())) {
            if (newGroups.lastOrNull() != endOfFeedGroup) {
                // A section with a cover only gets the end group when there are other regular pages.
                val hasCover = !showsSimilarArticles && section.items.any { it.isSectionCover() }
                val otherGroups = hasCover && newGroups.any { it.pageType == Group.PageType.REGULAR }
                if (!hasCover || otherGroups) {
                    // Removing and then appending keeps a single end card and moves it to the last
                    // place.
                    newGroups = (newGroups - endOfFeedGroup) + endOfFeedGroup
                }
            }
        }

        // In cache mode, only replace the groups once there's something to show.
        if (cacheMode) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                cacheMode = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    private fun isFavoriteCover(groups: List<Group>): Boolean {
        return groups.firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    /**
     * Decides cache mode, editable buffering, and whether ads may start.
     */
    fun hasRegularPages(): Boolean {
        return groups.any { it.pageType == Group.PageType.REGULAR }
    }

    /**
     * Applies the internal-list brand-safety filter to the ungrouped items against the current
     * pages; ungroupedItems itself is left unchanged.
     */
    private fun getUnseenUngroupedItems(): List<FeedItem> {
        return ungroupedItems
                .asSequence()
                .filterForInternalListBrandSafety(groups)
                .toList()
    }

    /**
     * Order: append the item, try the waiting native ad against the current pages, lay out new
     * pages, then try a full-page ad against the updated list.
     */
    @Synchronized
    private fun addItem(feedItem: FeedItem) {
        // Only supported items are paginated; covers are skipped when isSectionCoverAllowed is set.
        if (ActivityTypes.isSupported(feedItem) && (!isSectionCoverAllowed || !feedItem.isSectionCover())) {
            ungroupedItems += feedItem

            // Place a pending native ad, if there's room for it
            placeAdNow()

            // Then group the new items
            val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
            fetchMoreFor(numberToLoad)

            placeFullPageAdNow()
        }
    }

    /**
     * Adds the loading group at the end of the list.
     * @return True if it was added, and false if a loading place marker already exists and nothing was done.
     */
    fun addLoadingGroup(): Boolean {
        if (groups.contains(loadingGroup)) {
            return false
        }

        groups += loadingGroup
        return true
    }

    /**
     * Inserts a page with the given item after the current page, skipping ad pages and pages whose first item is an ad.
     */
    @Synchronized
    fun insertItemAt(insertedItem: FeedItem) {
        // Example: with currentPage 2, page 3 an ad page and page 4 starting with an ad item, the
        // new page goes at index 5. If the scan reaches the end, the page is appended.
        var groupIndex = currentPage + 1
        while (groupIndex < groups.size) {
            if (groups[groupIndex].pageType == Group.PageType.AD) {
                groupIndex++
                continue
            }
            if (groups[groupIndex].items?.firstOrNull()?.getFlintAd() != null) {
                groupIndex++
                continue
            }
            break
        }

        // Place a new group with the specified item at the discovered index
        val insertedGroup = Group(
                section,
                GroupFactory.getDefaultTemplate(),
                insertedItem,
                Group.PageType.REGULAR)

        groups = groups.toMutableList().apply {
            add(groupIndex, insertedGroup)
        }
    }

    /**
     * Compares by AMP URL for AMP items and by source URL otherwise, across placed and waiting
     * items. A null URL on both sides also counts as a match.
     */
    fun containsItem(feedItem: FeedItem): Boolean {
        return if (feedItem.isAMP()) {
            groupedItemSet.map { it.sourceAMPURL }.contains(feedItem.sourceAMPURL)
                    || ungroupedItems.map { it.sourceAMPURL }.contains(feedItem.sourceAMPURL)
        } else {
            groupedItemSet.map { it.sourceURL }.contains(feedItem.sourceURL)
                    || ungroupedItems.map { it.sourceURL }.contains(feedItem.sourceURL)
        }
    }

    /**
     * Called when a page becomes visible. It reports the page's ad to the ad manager, tries
     * full-page placement, may insert follow cards for some locales, lays out more pages, and logs
     * end_of_feed once on the last page.
     */
    fun onPageSelected(pageIndex: Int) {
        val log = PaginatorLogs.getPaginatorLog()
        if (log.isEnabled) log.d("Landed on page $pageIndex")
        // Find the ad shown on this page, if any
        groups.getOrNull(pageIndex)?.let { group ->
            var ad = group.ad?.ad
            if (ad == null) {
                ad = group.items.firstOrNull { it.getFlintAd() != null }?.getFlintAd()
            }
            if (ad == null) {
                ad = group.franchiseMeta?.item?.getFlintAd()
            }

            val log = PaginatorLogs.getPaginatorLog()
            if (log.isEnabled) log.d("Ad here: ${ad?.ad_id}")
            // The callback runs for an ad the manager counts as seen; drift is how far the ad
            // landed past its minimum spacing.
            adManager.onPageChanged(pageIndex, ad, group.items.size, getActivity(), null, groups) { seenAd ->
                usageTracker.addAd(seenAd)

                // Log the usage event
                val adPos = if (seenAd.isNative) pageIndex else seenAd.page
                // Example: an ad at 12, the last ad at 5 and a minimum of 4 give 12-5-1 = 6
                // content pages and a drift of 2.
                val contentPagesSinceLastAd = adPos - adManager.getLastAdPage() - 1
                val driftPages = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageLogger.logAdPlacement(section, adPos, seenAd.getPosition() - 1, driftPages, seenAd)

                val log = FLAdManager.log
                if (log.isEnabled) {
                    log.d("Ad placement usage event: Ad ${seenAd.getPosition() - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $adPos, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $driftPages")
                }
            }
        }

        placeFullPageAdNow()

        // The Boxer app and tablets get neither card.
        val isBoxer = FlipboardManager.instance.isBoxerApp || FlipboardManager.instance.isTabletDevice
        val localeIsEnglish = Locale.getDefault().language == Locale.US.language
        val showSFCard = !isBoxer && localeIsEnglish
        if (showSFCard) {
            insertTopicCard(pageIndex)
        }

        // Compares full display names, so only locales whose display name equals that of US or
        // Canada English qualify.
        val displayNameIsUSOrCanada = (Locale.getDefault().displayName == Locale.US.displayName
                || Locale.getDefault().displayName == Locale.CANADA.displayName)
        val showMagazineCard = !isBoxer && displayNameIsUSOrCanada
        if (showMagazineCard) {
            insertMagazineCard(pageIndex)
        }

        val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
        fetchMoreFor(numberToLoad)

        // Fires when the reader is on the last page of a non-editable section and no items are
        // waiting.
        if (!endOfFeedLogged && pageIndex == groups.size - 1 && ungroupedItems.isEmpty() && !section.isEditable) {
            val event = UsageLogger.buildSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            // Board feeds report their root topic as the section id.
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isHidden) "tap_to_reload" else "never_load_more")
            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.count { !it.isCoverStories })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedLogged = true
        }
    }

    @Synchronized
    private fun replaceFirstGroup(includeFavoritesPageArrow: Boolean) {
        val favoriteCoverPage = buildFavoriteCover(favoritesPageArrows = includeFavoritesPageArrow)
                ?: return

        val oldGroups = groups.toMutableList()
        oldGroups[0] = favoriteCoverPage

        groups = oldGroups
    }

    /**
     * Builds the favorite cover page from the first three content items. Returns null when fewer than three are
     * available and [favoritesPageArrows] is false. The used items are taken out of [ungroupedItems].
     */
    @Synchronized
    private fun buildFavoriteCover(favoritesPageArrows: Boolean): Group? {
        // Expand the first grouped item into its children and remember it
        var groupToFlatten: FeedItem? = null
        // Only the first group item with children is expanded, and take(3) stops the sequence
        // after three content items.
        var items = ungroupedItems.asSequence()
                .flatMap { item ->
                    val groupItems = item.items
                    if (groupToFlatten == null && item.isGroup() && groupItems != null) {
                        groupToFlatten = item
                        groupItems.asSequence()
                    } else {
                        sequenceOf(item)
                    }
                }
                .filter { isContentItem(section, it) }
                .take(3)
                .toList()

        // Example: with two content items found, one is kept; with arrows allowed a
        // backup-template cover shows it, otherwise null is returned.
        if (items.size < 3) {
            // Fewer than three content items: only the first one goes on the cover
            items = items.take(1)
        }

        var coverGroup: Group

        if (items.size < 3 && !favoritesPageArrows) {
            return null
        } else {
            if (items.isNotEmpty()) {
                val flattenSource = groupToFlatten
                if (flattenSource != null) {
                    // Deep clone our grouped item, and remove the items used by the cover from its list
                    val jsonSection = JsonHelper.toJson(flattenSource)
                    val flattenedGroup = JsonHelper.fromJson(jsonSection, FeedItem::class.java)!!

                    // Children are removed by equality against the cover's items.
                    val remainingItems = flattenedGroup.items?.filterNot { items.contains(it) }
                    flattenedGroup.items = remainingItems

                    // Finally, modify the ungroupedItems list by substituting our new modified group
                    ungroupedItems = ArrayList(ungroupedItems).apply {
                        val index = indexOf(flattenSource)
                        remove(flattenSource)
                        add(index, flattenedGroup)
                    }
                }
                // The cover's items are taken out, those before a flattened group too.
                ungroupedItems -= items

                // Three items use the home cover template; one item uses the backup template.
                val template = if (items.size == 3) SectionPageTemplates.homeFeedCoverTemplate else SectionPageTemplates.backupTemplate
                coverGroup = Group(
                        section,
                        template,
                        items.toMutableList(),
                        Group.PageType.FAVORITE_COVER
                )
            } else {
                // With no content item, a post titled with the section name fills the cover alone.
                val item = FeedItem("post").apply {
                    title = this@SectionPaginator.section.displayTitle
                }
                coverGroup = Group(
                        section,
                        SectionPageTemplates.backupTemplate,
                        listOf(item),
                        Group.PageType.FAVORITE_COVER
                )
            }
        }

        return coverGroup
    }

    /**
     * Chooses whether to insert a follow magazine card after the given page index
     */
    @Synchronized
    private fun insertMagazineCard(pageIndex: Int) {
        if (magazineCardAdded) return
        // The card is decided when sidebar groups arrive, inside the subscriber, which may run
        // after this method returns.
        sidebarSubscription = section.getSidebarGroups().subscribe {
            if (it == null || it.isEmpty()) {
                return@subscribe
            }
            val sidebarGroup = it.find { sidebarGroup -> sidebarGroup.usageType == "recommended_topic_magazines" }
            val pageBoxType = sidebarGroup?.renderHints?.firstOrNull()?.type
            // Only the carousel and list render hints qualify.
            if (sidebarGroup != null && !pageBoxType.isNullOrEmpty() && ((pageBoxType == "pageboxCarousel" || pageBoxType == "pageboxList"))) {
                // Filter to only include items that we don't already follow and that have a remoteid
                val sidebarMagazineItems = sidebarGroup.items
                        ?.filterNot { item ->
                            val currentUser = FlipboardManager.instance.user
                            currentUser.findSectionByRemoteId(item.remoteid)?.isFollowing ?: false }
                        ?.filter { item -> item.remoteid != null }

                val sidebarItemListId = sidebarGroup.groupId
                val pageIndexSidebarItems = sidebarGroup.pageboxHints?.pageIndex

                if (sidebarMagazineItems != null && sidebarMagazineItems.isNotEmpty() && pageIndexSidebarItems != null) {
                    // Example: on page 3 with a hint of 2, the position is 4, right after the
                    // current page. A hint of 6 gives 6 and returns, so the card waits until a
                    // later page is selected.
                    val followCardPosition: Int = Math.max(pageIndex + 1, pageIndexSidebarItems)
                    if (pageIndex + 1 < followCardPosition) return@subscribe
                    // Don't split pages that belong to the same sponsored group
                    val previousPageWithSponsorship = groups.getOrNull(followCardPosition - 1)?.items?.firstOrNull()?.parentGroup
                    val shouldAddCard = if (previousPageWithSponsorship != null) {
                        val nextPageWithSponsorship = groups.getOrNull(followCardPosition)?.items?.firstOrNull()?.parentGroup
                        previousPageWithSponsorship.getFlintAd()?.dfp_companion_ad == null && previousPageWithSponsorship != nextPageWithSponsorship
                    } else {
                        true
                    }
                    if (!shouldAddCard) return@subscribe

                    val magazineCardGroup = GroupFactory.createFollowDiscoveryGroup(section, "magazine",
                            sidebarMagazineItems, followCardPosition, sidebarItemListId ?: "magazine_follow_card")
                    groups = ArrayList(groups).apply {
                        add(followCardPosition, magazineCardGroup)
                    }
                    magazineCardAdded = true

                    val log = PaginatorLogs.getPaginatorLog()
                    if (log.isEnabled) log.d( "magazine follow card inserted")
                    return@subscribe
                }

                // We already have the sidebar data and have determined that we should not show the magazine card
                magazineCardAdded = true
            }
        }
    }

    /**
     * Chooses whether to insert a follow topic card after the given page index
     */
    @Synchronized
    private fun insertTopicCard(pageIndex: Int) {
        if (topicCardAdded) return
        // Same flow as insertMagazineCard, but with the recommended_topics group, any render hint,
        // and at least two unfollowed topics.
        sidebarSubscription = section.getSidebarGroups().subscribe {
            if (it == null || it.isEmpty()) {
                return@subscribe
            }
            val sidebarGroup = it.find { sidebarGroup -> sidebarGroup.usageType == "recommended_topics" }

            val sidebarItemListId = sidebarGroup?.groupId

            // Filter to only include items that we don't already follow
            val sidebarTopicItems = sidebarGroup?.items?.filterTo(ArrayList()) { item ->
                val currentUser = FlipboardManager.instance.user
                // A topic with no matching section, or with one that is not followed, counts as
                // not followed.
                val doesNotAlreadyFollow = currentUser.findSectionByRemoteId(item.remoteid)?.isFollowing != true
                doesNotAlreadyFollow
            }

            val pageIndexSidebarItems = sidebarGroup?.pageboxHints?.pageIndex

            if (sidebarTopicItems != null && sidebarTopicItems.size > 1 && pageIndexSidebarItems != null) {
                val followCardPosition = Math.max(pageIndex + 1, pageIndexSidebarItems)
                if (pageIndex + 1 < followCardPosition) return@subscribe
                // Don't split pages that belong to the same sponsored group
                val previousPageWithSponsorship = groups.getOrNull(followCardPosition - 1)?.items?.firstOrNull()?.parentGroup
                val shouldAddCard = if (previousPageWithSponsorship != null) {
                    val nextPageWithSponsorship = groups.getOrNull(followCardPosition)?.items?.firstOrNull()?.parentGroup
                    previousPageWithSponsorship.getFlintAd()?.dfp_companion_ad == null && previousPageWithSponsorship != nextPageWithSponsorship
                } else {
                    true
                }
                if (!shouldAddCard) return@subscribe

                // Create a topic discovery group after the current page
                val followCardGroup = GroupFactory.createFollowDiscoveryGroup(section, "topic", sidebarTopicItems, followCardPosition, sidebarItemListId ?: "topic_follow_card")

                groups = ArrayList(groups).apply {
                    add(followCardPosition, followCardGroup)
                }

                topicCardAdded = true

                val log = PaginatorLogs.getPaginatorLog()
                if (log.isEnabled) log.d("Topic follow card inserted")
                return@subscribe
            }

            // We already have the sidebar data and have determined that we should not show the topic carousel
            topicCardAdded = true
        }
    }

    @Synchronized
    fun removeFranchiseGroup(id: String) {
        val newList = mutableListOf<Group>()
        groups.forEach {
            val grpFranchiseId = it.franchiseMeta?.item?.id
            if (id != grpFranchiseId) {
                newList.add(it)
            }
        }
        groups = newList

        val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
        fetchMoreFor(numberToLoad)

        getActivity()?.let { activity ->
            Toaster.showToast(activity, activity.getString(R.string.different_franchise_hidden))
        }
    }

    @Synchronized
    fun restoreState(instanceState: Bundle?) {
        val activity = getActivity() ?: return
        var groupedItems: List<Group>? = null
        if (instanceState != null) {
            val savedGroupItems = instanceState.getParcelableArrayList<Group>("grouped_items")
            if (savedGroupItems != null) {
                // Trigger lazy load of items
                section.getItemsOrLoad()
                // Saved pages whose item count does not match their template are left out.
                groupedItems = savedGroupItems.filter { it.items.size == it.template.numberOfItems }
            }
        }
        if (groupedItems != null) {
            groups = groupedItems
            // Ids are matched back against the section; ids no longer found are dropped.
            val ungroupedItemIds = instanceState!!.getStringArrayList("ungrouped_item_ids")
            if (ungroupedItemIds != null) {
                val items = mutableListOf<FeedItem>()
                for (itemId in ungroupedItemIds) {
                    val item = section.findItemByIdOrOriginal(itemId)
                    if (item != null)
                        items.add(item)
                }
                ungroupedItems = items
            }
        } else  {
            // There wasn't any instance state. Set the loading group
            groups = listOf(loadingGroup)
        }

        adsNeedInit = true

        var observable = section.updates.observable
        // Cached items are used when there is no saved state, no update running and no connection,
        // and always for transient sections.
        val useCachedItems = (instanceState == null
                && !section.isUpdating
                && !FlipboardManager.instance.ioClient.hasConnection())
                || section.isTransient
        // Check to see if we have old items to use. If not, call the server
        if (useCachedItems) {
            val log = PaginatorLogs.getPaginatorLog()
            if (log.isEnabled) log.d("Trying to use cached items")
            // The cached stream contributes only side effects: ignoreElements drops its emissions,
            // so the merged stream carries only the updates observable's events.
            val cachedEvents = handleSectionEvents(section.itemsObservable)
                    .filter { it is Section.Emission.ItemEmission }
            var isFirstEvent = true
            observable = observable.mergeWith(
                    cachedEvents.doOnNext {
                        if (isFirstEvent) {
                            isFirstEvent = false
                            navFrom = "cached"
                        }
                    }
                            .ignoreElements()
                            .toObservable<Section.Emission>())
        } else {
            val log = PaginatorLogs.getPaginatorLog()
            if (log.isEnabled) log.d("Not using cached items")
        }

        pageSubscription = handleSectionEvents(observable)
                .bindTo(activity)
                .subscribe()
        // The refresh starts once the pages hear the section's updates: a quick answer that ended
        // before would leave them loading.
        if (!useCachedItems && instanceState == null) {
            FeedSectionUpdater.refreshSection(section, true)
        }

        // Both consent buses do the same thing: if an ad fetch was held back for consent, they
        // call maybeFetchAdsNow and clear the flag.
        subscriptions?.add(ConsentManager.eventBus.observable
                .bindTo(activity)
                .observeOnIo()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        val log = FLAdManager.log
                        if (log.isEnabled) log.d("[${section.displayTitle}] consent ready is called, fetch an Ad")
                        maybeFetchAdsNow()
                        adManager.pendingConsent = false
                    }
                }.doOnError { CrashReporter.reportException(it) }
                .subscribe()
        )

        subscriptions?.add(GdprManager.eventBus.observable
                .bindTo(activity)
                .observeOnIo()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        val log = FLAdManager.log
                        if (log.isEnabled) log.d("[${section.displayTitle}] GDPR consent ready is called, fetch an Ad")
                        maybeFetchAdsNow()
                        adManager.pendingConsent = false
                    }
                }.doOnError { CrashReporter.reportException(it) }
                .subscribe()
        )
    }

    /**
     * Tears down the ad manager, similar-article loading, web-view ads on every page and all
     * subscriptions. After this, the subscriptions?.add calls in restoreState add nothing.
     */
    fun destroy() {
        val log = PaginatorLogs.getPaginatorLog()
        if (log.isEnabled) log.d("Destroying paginator $this")
        adManager.destroy()
        similarArticleHandler.cancelLoading(true)
        for (group in groups) {
            group.items.filter { it.isAdWithWebView() }.forEach { item ->
                item.adHolder?.let { AdWebViewUtils.destroyAdWebView(it) }
            }
        }
        pageSubscription?.dispose()
        pageSubscription = null
        subscriptions?.forEach { it.dispose() }
        subscriptions = null
        sidebarSubscription?.dispose()
        sidebarSubscription = null
    }

    /**
     * Removes the web view ads from a page the user has flipped past.
     */
    @Synchronized
    fun removeFlippedAwayAd(group: Group) {
        val index = groups.indexOf(group)
        // Only a page at least one behind the current page, and not the last ad page, qualifies;
        // for example, currentPage 5 allows index 4 or lower.
        if (index >= 0 && currentPage - 1 >= index && index != adManager.getLastAdPage()) {
            if (group.items.any { it.isAdWithWebView() }) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")
                // A page with other items is rebuilt with a template fitting the remaining count;
                // a single-item page is removed.
                if (group.items.size != 1) {
                    val remainingItems = group.items.filterNot { it.isAdWithWebView() }
                    val template = FlipboardManager.instance.sectionPageTemplates.firstOrNull { it.numberOfItems == remainingItems.size }
                    if (template == null) {
                        CrashReporter.reportException(IllegalStateException("Couldn't find template for group with ${remainingItems.size} items"))
                        groups = groups - group
                    } else {
                        groups = groups.map {
                            if (it === group) {
                                Group(section, template, remainingItems, group.pagebox, true, screenWidth, screenHeight, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }
                // The web views are destroyed after the page list no longer holds them.
                group.items.filter { it.isAdWithWebView() }.forEach { item ->
                    item.adHolder?.let { AdWebViewUtils.destroyAdWebView(it) }
                }
            }
        }
    }

    /**
     * Saves the items to the section cache on the IO thread. The bundle keeps only regular and
     * favorite-cover pages plus the ids of waiting items, under the two keys restoreState reads.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runFunctionOnIoThread {
            SectionCache.saveItems(section, false)
        }
        val bundle = Bundle()
        bundle.putParcelableArrayList("grouped_items", ArrayList(groups.filter {
            it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER
        }))
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    /**
     * Records the visible page, may request more items, and retries the pending native ad. It may
     * also queue a rate-me item when the flag is consumed, and lays out more pages when two or
     * fewer remain from the current one; for example, 10 groups at page 8 triggers it.
     */
    fun updateCurrentPage(page: Int) {
        currentPage = page
        fetchMoreIfNeeded(page)
        placeAdNow()
        if (page > 0 && HappyUserTracker.consumeFlag()) {
            // Put a synthetic rate-me item at the front of the ungrouped items
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            // Records the launch count and time at which the prompt was queued.
            FlipboardManager.instance.appPreferences.edit()
                    .putInt("rate_launch", FlipboardManager.instance.launchCount)
                    .putLong("rate_time", System.currentTimeMillis())
                    .apply()
        }
        if (groups.size - currentPage <= 2) {
            val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
            fetchMoreFor(numberToLoad)
        }
    }

    /**
     * Starts the ad fetch once per rebuild. It needs entered, adsNeedInit and a regular page, and
     * with brand safety on it also needs no items waiting. If CCPA or GDPR consent is missing, it
     * only sets pendingConsent, and the consent listeners in restoreState call back here.
     */
    private fun maybeFetchAdsNow() {
        // If brand safety is enabled, wait until we've completed loading items to request an ad.
        val noItemsLeftToLoad = !AdTracker.isBrandSafetyEnabled() || ungroupedItems.isEmpty()
        if (entered && adsNeedInit && hasRegularPages() && noItemsLeftToLoad) {
            if (ConsentManager.needsConsent()) {
                // Need to get ccpa consent before firing out ads manager
                val log = FLAdManager.log
                if (log.isEnabled) log.d("[${section.displayTitle}] Waiting for CCPA consent to fetch ads")
                adManager.pendingConsent = true
            } else if (GdprManager.needsConsent()) {
                // Need to get gdpr consent before firing out ads manager
                val log = FLAdManager.log
                if (log.isEnabled) log.d("[${section.displayTitle}] Waiting for GDPR consent to fetch ads")
                adManager.pendingConsent = true
            } else {
                // Pass the current list of groups to the ad manager. This will start the ad fetch.
                adManager.reset(0, 0, 0, null, groups)
                pendingAd = null

                // Finally, set our adsNeedInit to false. This will prevent adManager.reset() from being called repeatedly.
                adsNeedInit = false
            }
        }
    }

    /**
     * Only a real size change triggers a re-layout, which runs on the computation scheduler; owned
     * sections ask for 1 item, others for 5 or 3.
     */
    fun setScreenSize(width: Int, height: Int) {
        if (screenWidth != width || screenHeight != height) {
            screenWidth = width
            screenHeight = height

            Observable.empty<Any>()
                    .subscribeOnComputation()
                    .doOnComplete {
                        if (section.isOwned) {
                            fetchMoreFor(1)
                        } else {
                            val numberToLoad = if (FlipboardManager.instance.isTabletDevice) 5 else 3
                            fetchMoreFor(numberToLoad)
                        }
                    }.subscribe()
        }
    }

    @Synchronized
    private fun placeFullPageAdNow() {
        if (!adManager.isNextAdReady()) {
            // next ad is not loaded yet or pacing has restricted
            return
        }
        val log = FLAdManager.log
        if (currentPage >= 0 && currentPage < groups.size) {
            if (log.isEnabled) log.d("[AD-PLACING] Placing full page ad")

            val nextAd = adManager.getNextAdToPlace(currentPage, null, groups)

            // If there is no ad, or the ad wants a page past the end, then get outta here peacefully.
            if (nextAd != null && nextAd.asset != null && nextAd.ad.page <= groups.size) {
                if (nextAd.brandSafetyKeys != null) {
                    // Need to ensure that the pages around the ad are brand safety ok.
                    val prevItemGroup = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val nextNextItemGroup = groups.getOrNull(nextAd.ad.page)?.items

                    val groupCompletables = listOfNotNull(
                            nextNextItemGroup?.let { nextItems ->
                                BrandSafetyChecker.verifyBrandSafety(nextItems, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnComplete {
                                            val adLog = FLAdManager.log
                                            if (adLog.isEnabled) adLog.d("[AD-PLACING] Page after ad at ${nextAd.ad.page} is brand safe")
                                        }
                            },
                            prevItemGroup?.let { prevItems ->
                                BrandSafetyChecker.verifyBrandSafety(prevItems, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnComplete {
                                            val adLog = FLAdManager.log
                                            if (adLog.isEnabled) adLog.d("[AD-PLACING] Page before ad at ${nextAd.ad.page} is brand safe")
                                        }
                            }
                    )
                    // Completable.merge completes when every check completes and errors on the
                    // first failure; a missing neighbour contributes no check.
                    Completable.merge(groupCompletables).toObservable<Unit>()
                            .observeOnMainThread()
                            .doOnComplete {
                                // Both pages are brand safe, so insert the ad holder into the group list.
                                adManager.markAdPlaced(nextAd)
                                insertAd(nextAd)
                            }.doOnError {
                                val adLog = FLAdManager.log
                                if (adLog.isEnabled) adLog.d("[AD-PLACING] Brand safety check failed for ad at ${nextAd.ad.page}")
                            }
                            .takeUntil(AppLifecycle.events().filter { it.isBackground })
                            .doFinally { adManager.isPaused = false }
                            .subscribe(AdSubscriber())
                } else {
                    // Brand safety is disabled, just add the ad.
                    insertAd(nextAd)
                }
            } else {
                if (log.isEnabled) log.d("Ad was invalid :(")
            }
        } else {
            if (log.isEnabled) log.d("Index $currentPage is outside 0..${groups.size - 1}")
        }
    }

    @Synchronized
    private fun insertAd(nextAd: FLAdManager.AdHolder) {
        val log = PaginatorLogs.getPaginatorLog()
        if (log.isEnabled) log.d("Adding the group on ${nextAd.ad.page}, current page is $currentPage")

        // place the ad group
        val adGroup = GroupFactory.createAdGroup(section, nextAd)
        groups = groups.toMutableList().apply {
            add(nextAd.ad.page, adGroup)
        }
    }

    /**
     * Places the pending native ad into the group list, if there are enough pages for it.
     */
    @Synchronized
    private fun placeAdNow() {

        val adHolder = pendingAd ?: return

        val ad = adHolder.ad ?: return
        val adItem = ad.item
        val contentItem = adItem?.refersTo ?: ad.item
        val log = FLAdManager.log

        // The ad goes after the current page and at least min_items_before_shown pages after the last ad.
        val minimum = currentPage.coerceAtLeast(adManager.getLastPageIndexShown()) + 1
        val actual = minimum.coerceAtLeast(adManager.getLastAdPage() + ad.min_items_before_shown + 1)

        if (log.isEnabled) log.d("[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.getLastAdPage()}, insertIndex = $actual, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})")

        // If there are not yet more than actual pages, the ad stays pending for a later call.
        if (actual < groups.size) {
            var insertionPoint = actual
            val isBrandSafetyAd = AdWebViewUtils.isBrandSafetySupported(ad)

            if (log.isEnabled) log.d("(Is Brand Safety ad? $isBrandSafetyAd)")

            if (AdTracker.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // The ad must go at or before the last brand safe page, within the insertion range.
                val lastLegalInsertionIndex = groups.indexOfLast { group ->
                    group.isBrandSafetyOk
                }

                // Example: with the last brand-safe page at 10 and a range of 4, adjustment is 7,
                // so an insertion point of 5 moves to 7 and one of 9 stays.
                val adjustment = lastLegalInsertionIndex - AdTracker.getFlippingInsertionRange() + 1
                // No brand-safe page, or a point past the last one, drops the ad and reports it to
                // the ad manager.
                if (lastLegalInsertionIndex == -1 || insertionPoint > lastLegalInsertionIndex) {
                    if (log.isEnabled) log.d("> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $insertionPoint but lastAdInsertionIndex is $lastLegalInsertionIndex")

                    pendingAd = null
                    adManager.onBrandSafetyDropped(adHolder, currentPage, groups)
                    return
                }
                if (insertionPoint < adjustment) {
                    if (log.isEnabled) log.d("> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $adjustment")
                    insertionPoint = adjustment
                }
            }

            // Native ads take this path; MRAID full-bleed ads and DFP custom-template or
            // storyboard content get a page of their own in the else branch.
            if (!ad.item.isMraidFullBleed() && (contentItem == null || (!contentItem.isDfpCustomTemplateAd() && !contentItem.isStoryboardSection()))) {
                val adGroup = groups[insertionPoint]
                val isCustomPlacedSection = adGroup.items.any { it.type == "follow_discovery" }
                // A page with at most one plain item can share its page with the ad
                val isSinglePlainItemPage = adGroup.items.size <= 1 && adGroup.items.firstOrNull { it.isGroup() } == null && adGroup.franchiseMeta == null

                val newGroups: List<Group>
                // The ad is laid out together with the lone item. The merge is kept only if the
                // result holds more than one item; otherwise the ad gets its own page.
                if (!ad.item.isGroup() && isSinglePlainItemPage && !isCustomPlacedSection) {
                    val mergedItems = adGroup.items + listOf(ad.item)
                    val result = GroupFactory.layoutItems(section, mergedItems, emptyList(), mutableListOf(), screenWidth, screenHeight, false)
                    val mergedGroup = result.first
                    if (mergedGroup != null && mergedGroup.items.size > 1) {
                        // The old page is removed first, so addAll below puts the merged page in
                        // its place.
                        groups = groups.toMutableList().apply {
                            removeAt(insertionPoint)
                        }
                        newGroups = listOf(mergedGroup)
                    } else {
                        // Add the ad item as its own group
                        newGroups = listOf(Group(
                                section,
                                GroupFactory.getDefaultTemplate(),
                                ad.item,
                                Group.PageType.REGULAR
                        ))
                    }
                } else if (ad.item.isGroup()) {
                    // A group ad becomes franchise pages, followed by a DFP companion page if it
                    // has one.
                    val franchiseGroups = GroupFactory.createFranchiseGroups(section, ad.item, emptyList(), screenWidth, screenHeight)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    newGroups = if (dfpCompanionAd != null) {
                        val dfpCompanionGroup = GroupFactory.createItemGroup(section, dfpCompanionAd.ad.item)
                        franchiseGroups + dfpCompanionGroup
                    } else {
                        franchiseGroups
                    }
                } else {
                    newGroups = listOf(Group(
                            section,
                            GroupFactory.getDefaultTemplate(),
                            ad.item,
                            Group.PageType.REGULAR
                    ))
                }

                groups = groups.toMutableList().apply {
                    addAll(insertionPoint, newGroups)
                }

                pendingAd = null

                if (log.isEnabled) log.d("native ad/promoted collection is placed at page index $insertionPoint ")
            } else {
                // Full-page banner or direct native ad: cache its content item, then give the ad its own page.
                FeedItemCache.put(section, contentItem)

                // place the ad group
                val groupsNow = groups.toMutableList()
                val adGroup = Group(section, GroupFactory.getDefaultTemplate(), ad.item, Group.PageType.REGULAR)
                groupsNow.add(insertionPoint, adGroup)

                groups = groupsNow
                pendingAd = null
                val carouselAd = ad.dfp_companion_ad
                if (carouselAd != null) {
                    val companionGroup = GroupFactory.createItemGroup(section, carouselAd.ad.item)
                    val companionGroups = groups.toMutableList()
                    // The companion page goes right after the ad page.
                    companionGroups.add(insertionPoint + 1, companionGroup)
                    groups = companionGroups
                }

                if (log.isEnabled) log.d("FSA banner ad/direct native ad is placed at page index $insertionPoint")
            }
        } else {
            if (log.isEnabled) log.d("Couldn't insert because there weren't enough non-ads yet :(")
        }
    }

    companion object {
        /**
         * Posts, videos and storyboard sections count if they are supported and not muted in this
         * section; the favorite cover uses this test.
         */
        fun isContentItem(section: Section, item: FeedItem): Boolean {
            return (item.isPost() || item.isVideo() || item.isStoryboardSection())
                    && ActivityTypes.isSupported(item)
                    && !section.isMuted(item)
        }
    }

    // Places a received ad: full page ads directly, native ads only if the item is not hidden for the user
    internal inner class PlaceAdTask(val adHolder: FLAdManager.AdHolder) : Function0<Unit> {

        /**
         * Under the paginator lock, full-page ads go straight to placeFullPageAdNow. Native ads
         * not hidden for the user become pendingAd, and an exception is reported if an ad was
         * still waiting.
         */
        override fun invoke() {
            synchronized(this@SectionPaginator) {
                if (!adHolder.ad.isNative) {
                    PaginatorLogs.paginatorLog.d("It's full page!")
                    FLAdManager.log.i("full page ad received with offset ${adHolder.ad.min_pages_before_shown}")
                    placeFullPageAdNow()
                } else {
                    PaginatorLogs.paginatorLog.d("It's native!")
                    if (!FlipboardManager.instance.user.isItemHidden(adHolder.ad.item, false)) {
                        if (pendingAd != null) {
                            CrashReporter.reportException(
                                IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                StringBuilder().append("Existing ad is:\n ")
                                    .append(JsonHelper.toJson(pendingAd))
                                    .append("\n")
                                    .append("\n")
                                    .append("New ad is:\n")
                                    .append(JsonHelper.toJson(adHolder.ad))
                                    .append("\n")
                                    .append("\n")
                                    .append("Same: ")
                                    .append(pendingAd === adHolder)
                                    .toString()
                            )
                        }
                        val activity = getActivity()
                        // MRAID ads wait for their view to load; MraidLoadedAction then sets
                        // pendingAd and places the ad.
                        if (activity != null && adHolder.ad.item?.isMraidAd() == true) {
                            // MRAID ads are placed only once their view has loaded
                            val adView = MraidAdItemView(activity)
                            adView.onMraidViewLoaded = MraidLoadedAction()
                            adView.bindItem(section, adHolder.ad.item)
                            adHolder.view = adView
                        } else {
                            pendingAd = adHolder
                            placeAdNow()
                        }
                    }
                }
            }
        }

        internal inner class MraidLoadedAction : Function0<Unit> {

            /**
             * Sets pendingAd without the paginator lock; placeAdNow takes the lock itself.
             */
            override fun invoke() {
                pendingAd = adHolder
                placeAdNow()
            }
        }
    }

    internal inner class CacheLoadConsumer<T : Any>(private val loaded: Ref.BooleanRef) : Consumer<T> {

        /**
         * On the first value while loaded is true, clears the flag and sets navFrom to "cache";
         * later values change nothing.
         */
        override fun accept(data: T) {
            if (loaded.element) {
                loaded.element = false
                navFrom = "cache"
            }
        }
    }

    // Expands a group item into its child items, remembering the last group seen
    private class GroupExpander(private val groupRef: Ref.ObjectRef<FeedItem?>) : Function1<FeedItem, Sequence<FeedItem>> {

        /**
         * A non-storyboard group is replaced by its children, each marked with the group as
         * parentGroup, and a group with null items yields nothing. Storyboards and plain items
         * pass through unchanged.
         */
        override fun invoke(item: FeedItem): Sequence<FeedItem> {
            if (item.isGroup() && !item.isStoryBoard()) {
                groupRef.element = item
                return item.items
                        ?.onEach { it.parentGroup = item }
                        ?.asSequence()
                        ?: emptySequence()
            }
            return sequenceOf(item)
        }
    }

    private class AdUnsafePositionReporter(private val adHolder: FLAdManager.AdHolder) : Consumer<Throwable> {

        /**
         * On error, sends the ad's ad_unsafe_position metric if it has one.
         */
        override fun accept(e: Throwable) {
            adHolder.ad.metricValues?.ad_unsafe_position?.let { FLAdManager.sendMetricBasic(it, adHolder.ad, false, false) }
        }
    }

    private class AdPageIncrementByOne(private val adHolder: FLAdManager.AdHolder) : Consumer<Throwable> {

        /**
         * On error, moves the ad's target page one later.
         */
        override fun accept(e: Throwable) {
            adHolder.ad.page = adHolder.ad.page + 1
        }
    }

    internal class AdPageIncrementByTwo(private val adHolder: FLAdManager.AdHolder) : Consumer<Throwable> {

        /**
         * On error, moves the ad's target page two later.
         */
        override fun accept(e: Throwable) {
            adHolder.ad.page = adHolder.ad.page + 2
        }
    }

    private object PageErrorReporter : Consumer<Throwable> {
        /**
         * Reports any error to the crash reporter without extra text.
         */
        override fun accept(e: Throwable) {
            CrashReporter.reportException(e, null)
        }
    }

    private object ContentLoadedFilter : Predicate<Section.Emission> {

        /**
         * Lets only item emissions through.
         */
        override fun test(emission: Section.Emission): Boolean {
            return emission is Section.Emission.ItemEmission
        }
    }

    private object ReportingErrorHandler : Consumer<Throwable> {

        /**
         * Reports any error to the crash reporter without extra text.
         */
        override fun accept(throwable: Throwable) {
            CrashReporter.reportException(throwable, null)
        }
    }

    private object FlipStartedFilter : Predicate<FlipEvent> {

        /**
         * Passes only flip-started events, compared by identity.
         */
        override fun test(event: FlipEvent): Boolean {
            return event.type === FlipEventType.FLIP_STARTED
        }
    }
}
