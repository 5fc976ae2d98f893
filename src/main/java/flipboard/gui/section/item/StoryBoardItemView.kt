/*
 * Shows a storyboard feed item as a horizontal carousel. bindItem flattens the group's child items
 * into carousel entries, expanding each multi-page item into one entry per page, and splices in
 * companion ads from the group's ad at the indexes that ad gives. It hands the entries to
 * CarouselView, which calls back into getView for each entry's view. Page callbacks from the
 * carousel move a panning background image around the multi-page span, switch which page is
 * active, and send usage and ad impression events. setActive does its per-page work only after a
 * page has been selected: it opens or closes a timed viewing window, and when the window closes it
 * reports the duration, the displayed item count and the ad-viewed count.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.event.FlipEventType
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.bindToView
import flipboard.util.findActivity
import app.ads.video.NativeAdSession
import app.res.R
import app.storage.AdSessionListener
import app.util.CollectionUtils
import app.util.isNotNullOrEmpty
import app.util.subscribeOnMainThread
import java.util.concurrent.atomic.AtomicInteger

class StoryBoardItemView(context: Context): FrameLayout(context), SectionItem, AdSessionListener,
        CarouselView.ViewAdapter<StoryBoardItemView.StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {
    private val carouselView: CarouselView by bindViewFromView(R.id.item_carousel_view)
    private val panningBackgroundImageView: PanningImageView by bindViewFromView(R.id.panning_bg)
    private lateinit var section: Section
    private lateinit var carouselItems: MutableList<StoryBoardCarouselItem>
    /**
     * Used as the page number of the first page of every entry, and of every single-page item and
     * ad. Nothing here changes it from 0.
     */
    private var itemIndex = 0
    /**
     * Holds the pixel offset from the previous onPageScrolled call, so each call can pan the
     * background by only the pixels scrolled since then.
     */
    private var lastPositionOffsetPixels = 0
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    /**
     * setViewFlags and setStoryBoardListeners must run before getView does, because getView reads
     * these lateinit fields.
     */
    private lateinit var storyBoardClickListener: OnClickListener
    private lateinit var onHorizontalPageChange: () -> kotlin.Unit
    /**
     * These are carousel indexes of the first and last page of a multi-page item, and stay -1
     * until one is built. With several such items, they describe the last one processed.
     */
    private var firstCarouselIndex = -1
    private var lastCarouselIndex = -1
    var feedItem: FeedItem? = null
    var sectionViewUsageTracker: SectionUsageTracker? = null
    private var viewabilityTracker: NativeAdSession? = null
    /**
     * Holds -1 while the viewing window is closed. The viewed metric is sent only when this value
     * is positive.
     */
    private var viewStartTime: Long = -1
    /**
     * Stays -1 until onPageSelected first runs. Until then, setActive skips all per-page work.
     */
    private var currentPosition = -1
    /**
     * Counts adViewedBus events for this group's own ad, compared by identity, while the view is
     * active. A count of 0 is reported as null.
     */
    private val viewedCount = AtomicInteger()
    /**
     * Holds distinct items whose display metric was sent. Its size is reported as the number of
     * items viewed when the view goes inactive.
     */
    private val viewedItems = mutableListOf<FeedItem>()
    private var viewedDisposable: io.reactivex.rxjava3.disposables.Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_carousel, this)
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    fun setStoryBoardListeners(onClickListener: OnClickListener,
            onHorizontalPageChange: () -> kotlin.Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Returns how many entries precede the first entry holding the group's child at adActualIndex.
     * If no entry holds it, the full list size is returned, so the ad is appended. Example:
     * entries A, B, B, B, C with adActualIndex pointing at C gives 4.
     */
    private fun countItemsBeforeAd(
        adActualIndex: Int,
        storyBoardCarouselItemList: MutableList<StoryBoardCarouselItem>
    ): Int {
        val itemAtAdIndex = feedItem?.items?.get(adActualIndex)
        val resultList = mutableListOf<StoryBoardCarouselItem>()
        for (storyBoardCarouselItem in storyBoardCarouselItemList) {
            if (storyBoardCarouselItem.item == itemAtAdIndex) {
                break;
            }
            resultList.add(storyBoardCarouselItem)
        }
        return resultList.size
    }

    /**
     * Build a list of [FeedItem]s and place any ads where the server tells us to
     */
    private fun buildCarouselItems(storyboardItem: FeedItem): MutableList<StoryBoardCarouselItem> {
        val itemsForViewPager = mutableListOf<StoryBoardCarouselItem>()
        // Companion ads are separate ad objects that we will insert into the viewpager adapter
        if (storyboardItem.getFlintAd() == null) {
            // Hidden children are dropped only when there is no ad. If every child is hidden, the
            // first original child is kept, or a new FeedItem if there are none, so the carousel
            // is never empty.
            var visibleItems = storyboardItem.items?.filter {
                !FlipboardManager.instance.user.isItemHidden(it, false)
            } ?: emptyList()
            if (visibleItems.isEmpty()) {
                visibleItems = listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
            }
            // Overwrites the group's own child list, so later reads of feedItem.items, including
            // countItemsBeforeAd, see the filtered list.
            storyboardItem.items = visibleItems
        }
        storyboardItem.items?.forEach { item ->
            item.parentGroup = feedItem
            // A span of n yields n entries for the same item with page numbers 0 to n-1. Example:
            // A, B with span 3, C gives A(0), B(0), B(1), B(2), C(0), which sets
            // firstCarouselIndex to 1 and lastCarouselIndex to 3.
            if (item.getMultiPageSpan() > 0) {
                var position = itemIndex
                var remainingSpan = item.getMultiPageSpan()
                while (remainingSpan > 0) {
                    if (position == itemIndex) {
                        firstCarouselIndex = itemsForViewPager.size
                    }
                    lastCarouselIndex = itemsForViewPager.size
                    itemsForViewPager += StoryBoardCarouselItem(item, position)
                    position += 1
                    remainingSpan--
                }
            } else {
                itemsForViewPager += StoryBoardCarouselItem(item, itemIndex)
            }
        }
        // Ads are inserted one at a time in list order, so each index is resolved against entries
        // that already include earlier inserted ads. An index that is neither -3 nor non-negative
        // is skipped.
        storyboardItem.getFlintAd()?.companion_ads?.forEach { companionAd ->
            // an index of -3 appends the ad after the last item
            if (companionAd.index >= 0 || companionAd.index == -3) {
                companionAd.companion_ad?.let {
                    val insertAt =  if (companionAd.index >= 0){
                        countItemsBeforeAd(companionAd.index, itemsForViewPager)
                    } else{
                        itemsForViewPager.size
                    }
                    itemsForViewPager.add(insertAt,  StoryBoardCarouselItem(it, itemIndex))
                }
            }
        }
        return itemsForViewPager
    }

    /**
     * Gives 0 inside the multi-page span and a fraction of a page width outside it. Example: with
     * first=1 and last=3, position 0.4 passes 0.6 to clamp with bounds 0 and 1, position 3.25
     * passes -0.25 with bounds -1 and 0, and position 2 gives 0.
     */
    private fun computePanOffset(absolutePosition: Float): Float {
        return when {
            absolutePosition < firstCarouselIndex -> CollectionUtils.clamp((firstCarouselIndex - absolutePosition), 0f, 1f)
            absolutePosition > lastCarouselIndex -> CollectionUtils.clamp((lastCarouselIndex - absolutePosition), -1f, 0f)
            else -> 0f
        }
    }

    /**
     * A new session is created only when the group's ad carries vendor verification scripts.
     * setActive calls this again after finishing a session, so the next activation gets a fresh
     * one.
     */
    fun initViewability() {
        feedItem?.getFlintAd()?.vendor_verification_scripts?.let { scripts ->
            viewabilityTracker = NativeAdSession.create(this, context, scripts)
        }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        // feedItem is set before buildCarouselItems runs, because that method assigns it as each
        // child's parentGroup and reads it when placing ads.
        this.feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)
        // Only the first child's customizations decide whether the swipe hint is suppressed. A
        // single entry never gets the hint.
        val disableArrowHint = item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled ?: false
        if (carouselItems.size > 1 && !disableArrowHint) {
            carouselView.addSwipeHint()
        }
        carouselView.bindHeader(section, item)
        if (item.getFlintAd() != null) {
            carouselView.markAsAd()
        }
        initViewability()
    }

    override fun isInteractive() = false

    override fun setActive(active: Boolean): Boolean {
        // When the view becomes active, this starts the timer, reports the current page, starts
        // panning on overlay pages and subscribes to ad-viewed events. When it becomes inactive,
        // it sends the viewed metric with the elapsed time, stops panning, and disposes and clears
        // everything the active branch set up.
        if (currentPosition >= 0) {
            val view = carouselView.getItemView(currentPosition)
            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                reportPageView(currentPosition)
                if (view is FeedItemOverlayView) {
                    panningBackgroundImageView.startPanning()
                }
                (view as? CarouselPageListener)?.setCarouselPageActive(true)
                viewedCount.set(0)
                viewedDisposable = FLAdManager.adViewedBus.events().doOnNext {
                    if (it === feedItem?.getFlintAd()) viewedCount.incrementAndGet()
                }.subscribe()
            } else if (feedItem != null) {
                if (feedItem?.metricValues?.viewed != null && viewStartTime > 0) {
                    val numViewed = viewedCount.get()
                    FLAdManager.sendMetricWithCounts(feedItem?.metricValues?.viewed,
                            SystemClock.elapsedRealtime() - viewStartTime,
                            viewedItems.size,
                            if (numViewed == 0) null else numViewed,
                            false)
                }
                viewStartTime = -1
                if (view is FeedItemOverlayView) {
                    panningBackgroundImageView.stopPanning()
                }
                (view as? CarouselPageListener)?.setCarouselPageActive(false)
                viewedDisposable?.dispose()
                viewedDisposable = null
                viewedItems.clear()
            }
        }
        // This part runs even when no page has been selected yet, so the viewability session
        // follows the active state on its own.
        val tracker = viewabilityTracker
        if (active) {
            tracker?.startSession()
            tracker?.recordImpression()
        } else {
            tracker?.finishSession()
            initViewability()
        }
        return active
    }

    /**
     * Only entries whose page number equals itemIndex are reported, so pages after the first of a
     * multi-page item are skipped, and so are ads, whose item is null. For an album, each child is
     * sent instead of the album itself.
     */
    private fun reportPageView(position: Int) {
        val itemPosition = carouselItems[position].position
        val item = carouselItems[position].item
        if (item !== null && itemPosition == itemIndex) {
            sectionViewUsageTracker?.trackItemView(section, item, "story_board")
            if (item.isAlbum()) {
                item.items?.forEach { trackItemMetrics(it) }
            } else {
                trackItemMetrics(item)
            }
        }
    }

    /**
     * Items without a display metric are neither sent nor counted in viewedItems. The contains
     * check keeps repeated views from inflating the count.
     */
    private fun trackItemMetrics(item: FeedItem) {
        item.metricValues?.display?.let { displayMetrics ->
            FLAdManager.sendMetricBasic(displayMetrics, null, false, false)
            if (!viewedItems.contains(item)) viewedItems.add(item)
        }
    }

    override fun getItem() = feedItem

    override fun getView() = this

    /**
     * Every entry reports the same view type.
     */
    override fun getItemType(item: StoryBoardCarouselItem, position: Int) = 0

    override fun setClickListener(component: Int, onClickListener: OnClickListener) = Unit

    override fun isItemVisible(offset: Int) = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stops background panning whenever a flip starts. Both subscriptions are bound to this
        // view through bindToView.
        FlipEvents.events().filter { it.type == FlipEventType.FLIP_STARTED }
                .subscribeOnMainThread().doOnNext {
                    panningBackgroundImageView.stopPanning()
                }.bindToView(this).subscribe()
        // A mute message rebuilds the carousel pages, so getView runs again and can swap in the
        // hidden-item layout.
        FlipboardManager.instance.user.muteBus.messages.bindToView(this).subscribe {
            carouselView.refresh(true)
        }
    }

    /**
     * The background is first positioned by computePanOffset. Only inside the span does it move:
     * it pans on its own once the scroll settles at a zero pixel offset, and otherwise it follows
     * the finger by the pixel delta.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pixelDelta = positionOffsetPixels - lastPositionOffsetPixels

        val panOffset = computePanOffset(position + positionOffset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.setTranslationX(measuredWidth * panOffset)
        if (panOffset == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(pixelDelta)
            }
        }

        lastPositionOffsetPixels = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {
        // The first selection only records the position. A later change to a different item
        // activates and deactivates pages, reports the view, submits a swipe event and calls the
        // page-change callback. Moving between pages of the same multi-page item only toggles
        // overlay pages.
        if (carouselView.viewCount > 0 && currentPosition >= 0) {
            val old = carouselView.getItemView(currentPosition)
            val current = carouselView.getItemView(position)
            if (position != currentPosition
                    && carouselItems[currentPosition].item !== carouselItems[position].item) {
                (current as? CarouselPageListener)?.setCarouselPageActive(true)
                (old as? CarouselPageListener)?.setCarouselPageActive(false)
                // set the metrics values for the new item
                reportPageView(position)
                UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                    set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                    set(UsageEvent.CommonEventData.page_num, position)
                }.submit()
                onHorizontalPageChange()
            } else if (position != currentPosition) {
                (old as? FeedItemOverlayView)?.setCarouselPageActive(false)
                (current as? FeedItemOverlayView)?.setCarouselPageActive(true)
            }
            // Runs on each selection after the first, even when the position did not change.
            trackAdImpression(position)
        }
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) = Unit

    /**
     * Entries without an item are ads. Hidden items get a flagged placeholder. Multi-page items
     * and image items with overlay customizations get an overlay view sized to the space below the
     * carousel header. Everything else gets a regular section item view.
     */
    override fun getView(storyBoardCarouselItem: StoryBoardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.item
        val itemPosition = storyBoardCarouselItem.position
        val ad = storyBoardCarouselItem.ad
        return when {
            item != null -> {
                if (FlipboardManager.instance.user.isItemHidden(item, false)) {
                    LayoutSectionItemView(context, this, R.layout.item_flagged_title).also {
                        (it.view.findViewById<View>(R.id.flag_title) as FLTextIntf).setText(resources.getString(R.string.flag_title_hidden))
                        it.view.setOnClickListener(storyBoardClickListener)
                    }.view
                } else if (item.isMultiPage()) {
                    // Only the first page of a multi-page item sets the background image shared by
                    // all its pages.
                    if (itemPosition == 0) {
                        panningBackgroundImageView.setImage(item.image)
                    }
                    FeedItemOverlayView(context).apply {
                        setLayoutHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        setIndex(itemPosition)
                        bindItem(section, item)
                    }
                } else if (item.isImage() && isNotNullOrEmpty(item.getOverlayCustomizations())) {
                    FeedItemOverlayView(context).apply {
                        setLayoutHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        setIndex(itemPosition)
                        bindItem(section, item)
                    }
                } else {
                    val view = SectionViewAdapter.createItemView(
                            LayoutInflater.from(context), parent, section, null, item,
                            false, storyBoardViewFlags, true, false, storyBoardClickListener,
                            {}, false, sectionViewUsageTracker)
                    view.bindItem(section, item)
                    view.view.setOnClickListener(storyBoardClickListener)
                    // Component 0 opens the item menu, titled with the author section link or else
                    // the topic section link.
                    view.setClickListener(0, OnClickListener {
                        SocialActions.showItemMenu(
                            this@StoryBoardItemView.findActivity(), view.view, section, item, "layout",
                            (item.getAuthorSectionLink() ?: item.getTopicSectionLink())?.title
                        )
                    })
                    view.isItemVisible(carouselView.headerHeight)
                    view.view
                }
            }
            else -> {
                (View.inflate(context, R.layout.item_ad, null) as AdItemView).apply {
                    // The ad asset is chosen using this view's current width and height.
                    bindAd(section, FLAdManager.AdHolder(ad, ad?.getBestAssetToDisplay(this@StoryBoardItemView.width, this@StoryBoardItemView.height, false)))
                    bindItem(section, ad?.item)
                }
            }
        }
    }

    private fun trackAdImpression(position: Int) {
        val ad = carouselItems[position].ad
        ad?.let {
            val impressionValue = ad.impressionValue
            // The impression is logged only when the ad has an impression value and its
            // impressionLogged flag is false.
            if (impressionValue != null && !ad.impressionLogged) {
                FLAdManager.logImpression(impressionValue,
                        FLAdManager.AdEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
            }
        }
    }

    /**
     * Each entry holds exactly one of item or ad, because each constructor takes one of them as
     * non-null and sets the other to null. position is the page number within a multi-page item,
     * or itemIndex otherwise.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        val position: Int

        constructor(item: FeedItem, position: Int){
            this.item = item;
            this.ad = null;
            this.position = position;
        }

        constructor(ad: Ad, position: Int){
            this.item = null;
            this.ad = ad;
            this.position = position;
        }
    }
}
