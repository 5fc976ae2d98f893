/*
 * Lays out one flippable page of a section feed: a background view, an optional header holding a
 * toolbar, and one child view per feed item, each sized and placed from the fractional areas of
 * the group's template. Item views come in through addItemViewHolder until the template's item
 * count is reached; rebindItems then binds data and padding, and onMeasure and onLayout split the
 * height left after the scrubber and header among the areas. While attached, the page listens to
 * user and section buses to swap items for hidden-item messages, restore items from unmuted
 * domains and refresh the header title and follow button. Activation and visibility callbacks
 * report item views, ad metrics, impressions and open-measurement sessions, and itemViewHolders
 * must stay index-aligned with items and the template areas because every pass looks all three up
 * by the same index.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import app.R
import app.store.JsonHelper
import app.ads.video.NativeAdSession
import app.util.ColorUtils
import app.util.ObjectPool
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnComputation
import app.util.view.ViewProvider
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.DetailView
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemCardView
import flipboard.gui.section.item.LayoutSectionItemView
import flipboard.gui.section.item.PageboxSectionItem
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.SimilarItemsView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.SectionSpacePresenter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import flipboard.util.FlipUtil
import flipboard.util.ImageManager
import flipboard.util.VisibilityTimer
import flipboard.util.SocialActions
import flipboard.util.toFormattedTopicTitle
import flipboard.util.bindToView
import flipboard.util.findActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * group supplies the template, items and page-level flags; parentSection is only read when
 * building a topic header with section links; a null viewUsageTracker turns off per-item view
 * tracking; navFrom is handed to the follow button and community label.
 */
open class SectionPage(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val viewUsageTracker: SectionUsageTracker?,
    private val navFrom: String
) : ViewGroup(context), ViewProvider, DetailView, VisibilityTimer.VisibilityListener {
    /**
     * The areas of this template are looked up by the same index as items and itemViewHolders in
     * padding, measure and layout.
     */
    val template: SectionPageTemplate = group.template
    val items: List<FeedItem> = group.items
    /**
     * Created in init and added before anything else, so it is always child 0.
     */
    private val backgroundView: PageBackgroundView
    var headerView: SectionHeaderView? = null
    /**
     * Set by setHeaderBackground and setHeaderInverted and read by updateHeader to choose an
     * inverted header and toolbar.
     */
    private var headerInverted: Boolean = false
    /**
     * When true, items in the top row are placed at y 0 under the header and measured with the
     * header's height added.
     */
    var fullBleed: Boolean = false
    var fullMargin: Boolean = false
    var alwaysHideSeperator: Boolean = false
    /**
     * Recomputed on every onMeasure as width smaller than the height left for items, then used to
     * pick the template areas in measure, layout and the score overlay.
     */
    private var landscape: Boolean = false
    /**
     * Computed in updateHeader and read by updateFollowButton, including when a fetch ends.
     */
    private var followButtonVisible: Boolean = false
    private var subsectionsHeader: Boolean = false
    private var profileHeader = false
    private var magazineHeader = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    /**
     * Taken from the first item in updateHeader; decides the source label passed when sharing from
     * the social menu item.
     */
    private var sectionCover: Boolean = false
    private var overlayHeader: Boolean = false
    private var titleHidden: Boolean = false
    val mgr: FlipboardManager = FlipboardManager.instance
    private val visibilityTracker = VisibilityTimer(this)
    /**
     * Filled in onActiveChanged only when the page becomes active with tracking on;
     * onVisibleDuration reads its size for the viewed metric.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>

    /**
     * Reset when the page becomes visible and raised for each recent ad matching the first item's
     * ad; reported with the viewed metric when visibility ends.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Created by initOpenMeasurement, started with an impression in onVisibleStarted and finished
     * in onVisibleDuration.
     */
    private var measurementSession: NativeAdSession? = null
    /**
     * Holds the recent-ads subscription that counts impressions while the page is visible;
     * disposed and cleared when visibility ends.
     */
    private var disposable: Disposable? = null

    /**
     * Handles only the social item by fetching and sharing the section; returns false for any
     * other menu item.
     */
    private val menuItemListener: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
        var consumed = false
        if (menuItem.itemId == R.id.menu_social) {
            SocialActions.fetchAndShareSection(this@SectionPage.findActivity(), this@SectionPage.section, if (sectionCover) "magazine_header" else "layout_nav_bar")
            consumed = true
        }
        consumed
    }

    /**
     * True only for a full-width area on a page with more than one item, in a section that is not
     * numbered, where the view is a card already in IMAGE_RIGHT layout; such cards share a common
     * image width in onMeasure.
     */
    private fun canUseImageRightLayout(item: FeedItem?, area: SectionPageTemplate.Area, subView: View): Boolean {
        return item != null && subView is FeedItemCardView && area.getWidth() == 1f && items.size > 1
                && !section.meta.numbered && subView.layout == FeedItemCardView.ItemLayout.IMAGE_RIGHT
    }

    /**
     * Index i holds the view for items[i]; hiding an item replaces its entry with a message view
     * at the same index.
     */
    private val itemViewHolders = ArrayList<SectionItem>()
    /**
     * Maps each original holder to the hidden-message view that replaced it, so
     * unhideItemsFromDomain can put the original back.
     */
    private val hiddenViewHolders = HashMap<SectionItem, LayoutSectionItemView>()
    var scrubber: SectionScrubber? = null
    /**
     * Cleared once a custom or inverted background is set; updateHeader only applies the inverted
     * header drawable while this is still true.
     */
    private var defaultBackground = true
    var layouts: FlipLog = FlipLog.getLogger("layouts")

    private val debugPaint: Paint? = null

    /**
     * Subclasses returning false skip item-view tracking and display metrics when the page becomes
     * active; pagebox tracking still runs.
     */
    open fun isTrackingEnabled(): Boolean {
        return true
    }

    init {
        // ViewGroups skip their own drawing by default; turning that off lets this page draw its
        // background color and debug overlay.
        setWillNotDraw(false)
        backgroundView = PageBackgroundView(context)
        // Added first so it sits at child index 0 beneath every item and the header.
        addView(backgroundView)
        // With hideHeader set, headerView stays null and every header step below checks for null.
        if (!group.hideHeader) {
            val header = View.inflate(getContext(), R.layout.section_header_view, null) as SectionHeaderView
            headerView = header
            addView(header)
        }

        // Required for getChildDrawingOrder to be consulted when children are drawn.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * The report-user menu item is shown only on profile sections that have an author username.
     */
    private fun getReportUserVisibility(): Boolean {
        return section.isProfile && section.authorUsername != null
    }

    /**
     * Does nothing without a pagebox or its hints; number_items counts the pagebox items left
     * after removed sections are filtered out.
     */
    private fun trackPageboxDisplay() {
        val pagebox = group.pagebox ?: return

        pagebox.pageboxHints?.let {
            val eventBuilder = UsageEvent.create(UsageEvent.EventAction.pagebox_display,
                    UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.display_style, it.type)
                    .set(UsageEvent.CommonEventData.page_num, it.pageIndex)
                    .set(UsageEvent.CommonEventData.type, pagebox.usageType)
            pagebox.items?.let { itemsFound -> eventBuilder.set(UsageEvent.CommonEventData.number_items, FlipUtil.filterOutRemovedSections(itemsFound).size) }
            eventBuilder.submit()
        }
    }

    /**
     * All four subscriptions are made again on each attach and go through bindToView(this).
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val user = FlipboardManager.instance.user
        user.itemEventBus.messages.bindToView(this)
                .subscribe { stateEvent ->
                    if (stateEvent is UserSession.ItemHiddenEvent) {
                        val hiddenItem = stateEvent.item
                        // The event's sequence is used as a string resource id for the message
                        // shown in place of the item.
                        replaceWithHiddenMessage(hiddenItem, stateEvent.sequence)
                    } else if (stateEvent is UserSession.SourceMutedEvent) {
                        // On a source mute, every item of this group the section now reports as
                        // muted is swapped for a message.
                        val hiddenItems = group.items
                                .filterTo(ArrayList()) { section.isMuted(it) }
                        for (hiddenItem in hiddenItems) {
                            replaceWithHiddenMessage(hiddenItem, stateEvent.sequence)
                        }
                    }
                }

        user.muteBus.messages.bindToView(this)
                .subscribe { event ->
                    if (event.message == UserSession.MuteReason.UNMUTED_SOURCE) {
                        val domain = event.item.sourceDomain
                        if (domain != null) {
                            unhideItemsFromDomain(domain)
                        }
                    }
                }

        // After a fetch ends, the title text is refreshed only if the title is visible and
        // differs, and the follow button is rebound to the section's latest state.
        section.updates.observable.bindToView(this)
                .filter(FetchEndedFilter)
                .observeOnMainThread()
                .subscribe {
                    val title = headerView?.toolbar?.getTitleView()?.findViewById<View>(R.id.header_title) as TextView?
                    if (title != null && title.visibility == View.VISIBLE) {
                        if (title.text != section.displayTitle) {
                            title.text = section.displayTitle
                        }
                    }
                    updateFollowButton(headerView?.toolbar, section)
                }

        // A Saved event for this exact section re-evaluates whether the report-user item should
        // show.
        Section.eventBus.observable.bindToView(this)
                .filter {
                    it.section == section && it is Section.SectionEvent.Saved
                }
                .observeOnMainThread()
                .subscribe { headerView?.toolbar?.setMenuItemVisible(R.id.menu_report_user, getReportUserVisibility()) }
    }

    /**
     * Keys are first collected into a list so the map is not modified while its keys are being
     * iterated.
     */
    private fun unhideItemsFromDomain(sourceDomain: String) {
        val hiddenItems = hiddenViewHolders.keys.filterTo(mutableListOf<SectionItem>()) {
            it.getItem().sourceDomain == sourceDomain
        }
        for (item in hiddenItems) {
            // A holder already restored by an earlier pass has no entry left and is skipped.
            val hiddenViewHolder = hiddenViewHolders.remove(item) ?: continue
            val hiddenIndex = itemViewHolders.indexOf(hiddenViewHolder)
            // Inserting before removing leaves the original at the message's slot; for example [a,
            // msg, c] with index 1 becomes [a, b, msg, c] and then [a, b, c].
            itemViewHolders.add(hiddenIndex, item)
            itemViewHolders.remove(hiddenViewHolder)

            // The original view goes back at the message's child index so child order stays the
            // same.
            val hiddenViewIndex = indexOfChild(hiddenViewHolder.view)
            removeView(hiddenViewHolder.view)
            addView(item.view, hiddenViewIndex)
        }
    }

    /**
     * Prefers the user's own copy of the section, looked up by remote id, so the follow button
     * shows the user's actual follow state; otherwise binds the passed section.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        if (followButtonVisible) {
            toolbar?.let {
                var theSection = section
                val actualSection = FlipboardManager.instance.user.findSectionByRemoteId(section.remoteId)
                if (actualSection != null) {
                    theSection = actualSection
                }
                it.bindFollowButton(theSection, navFrom)
            }
        } else {
            toolbar?.let {
                it.setFollowButtonVisibility(View.GONE)
            }
        }
    }

    /**
     * Replaces every holder whose item equals itemToHide, both in itemViewHolders and among the
     * child views.
     */
    private fun replaceWithHiddenMessage(itemToHide: FeedItem, messageId: Int) {
        val itemCount = itemViewHolders.size

        // Because the list of viewHolders has to match up 1:1 with the list of items, to show a FeedItem as "hidden", toss its viewHolder and replace it with one showing a "Item Hidden" message.
        for (i in 0 until itemCount) {
            // Find the viewholder whose item needs to be replaced
            val itemViewHolder = itemViewHolders[i]
            // Holders without an item, such as message views, never match.
            if (itemViewHolder.item == null || itemViewHolder.item != itemToHide) {
                continue
            }

            // Create the message that should be shown in place of the item
            val message = LayoutSectionItemView(context, this@SectionPage, R.layout.item_hidden)
            val titleTextView = message.view.findViewById<View>(R.id.hidden_item_message) as FLTextIntf
            titleTextView.setText(resources.getString(messageId))

            // Replace in viewHolder list
            itemViewHolders.remove(itemViewHolder)
            // Removing and re-adding at i keeps the list length, so the loop bound itemCount stays
            // valid and later indexes do not shift.
            itemViewHolders.add(i, message)

            // Replace in views being displayed
            val index = indexOfChild(itemViewHolder.view)
            removeView(itemViewHolder.view)
            addView(message.view, index)

            // Need to track in case we have to restore it later
            hiddenViewHolders[itemViewHolder] = message
        }
    }

    /**
     * Each pair is reported as a layout view, flagged when the holder is a similar-items view.
     */
    private fun trackLayoutItems(list: List<Pair<SectionItem, FeedItem>>) {
        for ((viewHolder, item) in list) {
            viewUsageTracker?.trackItemView(section, item, "layout", viewHolder is SimilarItemsView)
        }
    }

    /**
     * On activation, list items are expanded into the items they refer to, so itemsOnPage can
     * differ in length from items; zip then pairs holders and flattened items by position and
     * stops at the shorter list.
     */
    override fun onActiveChanged(nowActive: Boolean): Boolean {
        visibilityTracker.setActive(nowActive)
        if (nowActive && isTrackingEnabled()) {
            itemsOnPage = ArrayList(items.size)
            items.forEach {
                if (it.isType("list")) {
                    it.referredByItems?.let { list ->
                        itemsOnPage.addAll(list)
                    }
                } else {
                    itemsOnPage.add(it)
                }
            }
            val holdersWithItems = itemViewHolders.zip(itemsOnPage)
            // The tracking calls run on the computation scheduler, off the caller's thread.
            Observable.just(holdersWithItems).subscribeOnComputation()
                    .doOnNext {
                        trackLayoutItems(it)
                    }
                    .subscribe(AdSubscriber())

            // Each item's display metric falls back to the one of the item it refers to; items
            // with neither are skipped.
            val metrics = mutableListOf<String>()
            itemsOnPage.forEach {
                val metricValues = it.metricValues
                var display = metricValues?.display
                if (display == null) {
                    display = it.refersTo?.metricValues?.display
                }
                if (display != null) {
                    metrics.add(display)
                }
            }

            metrics.forEach { display ->
                FLAdManager.sendMetricBasic(display, null, false, false)
            }
        }

        // Pagebox display is reported on every activation whenever the group uses a pagebox,
        // regardless of isTrackingEnabled.
        if (nowActive && group.isPageboxUsed) {
            trackPageboxDisplay()
        }
        // Returns the state it was given.
        return nowActive
    }

    /**
     * Sends the viewed metric only for non-ad pages whose franchise item carries an ad with a
     * viewed metric, passing time spent, the item count and the impressions counted since the page
     * became visible.
     */
    override fun onVisibleDuration(timeSpentMillis: Long) {
        if (group.pageType != Group.PageType.AD) {
            val franchiseMeta = group.franchiseMeta
            val flintAd = franchiseMeta?.item?.getFlintAd()
            val metricValues = flintAd?.metricValues
            if (metricValues?.viewed != null) {
                FLAdManager.sendMetricWithCounts(metricValues.viewed, timeSpentMillis, itemsOnPage.size, impressionCount.get(), false)
            }
        }
        // Teardown runs for every page type: stop counting impressions, finish the measurement
        // session, destroy the custom template ad, then create a fresh session ready for the next
        // time the page is shown.
        disposable?.dispose()
        disposable = null
        measurementSession?.finishSession()
        group.franchiseMeta?.item?.getFlintAd()?.item?.dfpNativeCustomTemplateAd?.destroy()
        initOpenMeasurement()
    }

    override fun onVisibleStarted() {
        // Counts from zero on each visible period; the comparison is by identity against the first
        // item's ad.
        impressionCount.set(0)
        disposable = FLAdManager.recentAds.observable.doOnNext {
            if (it === group.items.firstOrNull()?.getFlintAd()) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()

        val franchiseMeta = group.franchiseMeta

        val franchiseItem = franchiseMeta?.item
        val flintAd = franchiseItem?.getFlintAd()
        // An impression is logged here only when the franchise item's ad has a custom native
        // template ad.
        if (flintAd != null && flintAd.item.dfpNativeCustomTemplateAd != null) {
            FLAdManager.logImpression(flintAd.getImpressionValue(), FLAdManager.AdEvent.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, this)
        }
        // Null when the group has no open-measurement verification data, in which case nothing is
        // recorded.
        measurementSession?.let {
            it.startSession()
            it.recordImpression()
        }
    }

    /**
     * The page acts as a single detail view: a page count and current page of 0, with page
     * navigation calls ignored.
     */
    override fun getPageCount(): Int = 0

    override fun getCurrentPage(): Int = 0

    override fun setCurrentPage(index: Int) {}

    override fun setNextViewIndex(index: Int) {}

    override fun getView(): SectionPage = this

    /**
     * The parent must be a FlippingContainer, or the cast throws; the scrubber is drawn for the
     * container's current index.
     */
    override fun drawPage(canvas: Canvas, pageNumber: Int) {
        draw(canvas)
        val flippingContainer = parent as FlippingContainer
        scrubber?.drawForPage(canvas, flippingContainer.currentIndex)
    }

    /**
     * Extra holders beyond template.numberOfItems are dropped with a warning; when the last slot
     * fills (for example the third of three), the background is bound to the areas, or hidden on
     * section-tile pages, and the header is brought to the front.
     */
    fun addItemViewHolder(viewHolder: SectionItem) {
        if (itemViewHolders.size >= template.numberOfItems) {
            val log = FlipLog.main
            if (log.isEnabled) {
                Log.w(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                backgroundView.bindAreas(template, items, itemViewHolders, fullBleed)
            } else {
                backgroundView.visibility = View.GONE
            }
            // bringChildToFront moves the header to the end of the child list so it draws over the
            // items.
            headerView?.let { bringChildToFront(it) }
        }
    }

    /**
     * Binds items[i] into holder i; an item with no matching holder is reported to the crash
     * reporter along with both counts and the loop carries on with the rest.
     */
    fun rebindItems() {
        val itemCount = items.size
        val viewHolderCount = itemViewHolders.size
        var item: FeedItem
        var itemViewHolder: SectionItem
        for (index in 0 until itemCount) {
            item = items[index]
            if (index < viewHolderCount) {
                itemViewHolder = itemViewHolders[index]
                itemViewHolder.bindItem(section, item)
                // Pagebox holders also need the group's pagebox after binding.
                if (itemViewHolder is PageboxSectionItem) {
                    itemViewHolder.setPagebox(group.pagebox)
                }
            } else {
                CrashReporter.reportException(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"), (JsonHelper.toJson(items) + "\n\n" +
                        "number of items = " + itemCount + "\n" +
                        "number of itemViewHolders = " + viewHolderCount))
            }
        }

        // Image, video and audio pages use the media padding for both between and outside edges.
        if (imagePage or videoPage or audioPage) {
            val betweenPadding = resources.getDimensionPixelSize(R.dimen.media_item_padding)
            applyItemPadding(betweenPadding, resources.getDimensionPixelSize(R.dimen.media_item_padding))
        } else {
            val betweenPadding = resources.getDimensionPixelSize(R.dimen.item_between_padding)
            applyItemPadding(betweenPadding, resources.getDimensionPixelSize(R.dimen.item_outside_padding))
        }
        // Each rebind creates a new open-measurement session when the group has verification data.
        initOpenMeasurement()
    }

    /**
     * Phones only pad pages with more than one item, and only when the page is full bleed or the
     * first item is an image or video; other pages keep each view's own padding.
     */
    fun applyItemPadding(betweenPadding: Int, outsidePadding: Int) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val itemCount = itemViewHolders.size
        var area: SectionPageTemplate.Area
        if (FlipboardManager.instance.isPhone) {
            if (items.size > 1) {
                for (i in 0 until itemCount) {
                    if (fullBleed || items[0].isImage() || items[0].isVideo()) {
                        area = template.getAreas(isPortrait)[i]
                        val itemView = itemViewHolders[i].view
                        val phonePadding = resources.getDimensionPixelSize(R.dimen.phone_item_padding)
                        // Inner edges get phone padding: left when the area does not start at 0,
                        // right when it ends before 0.99, which tolerates rounding; for x 0.5 and
                        // width 0.5 only the left is padded.
                        val left = if (area.getX(isPortrait) > 0) phonePadding else itemView.paddingLeft
                        val top = itemView.paddingTop
                        val right = if (area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99) phonePadding else itemView.paddingRight
                        val bottom = itemView.paddingBottom
                        itemView.setPadding(left, top, right, bottom)
                    }
                }
            }
        } else {
            var item: FeedItem
            for (i in 0 until itemCount) {
                val itemView = itemViewHolders[i].view
                area = template.getAreas(isPortrait)[i]
                item = items[i]
                if (FlipboardManager.instance.isPhone && (item.type == null || item.isImage())) {
                    itemView.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage()) {
                        itemView.setPadding(0, 0, 0, 0)
                    }
                } else if ((item.isVideo() && FlipboardManager.instance.isPhone) || item.isSection() || item.isAudio()) {
                    itemView.setPadding(0, 0, 0, 0)
                } else {
                    // Edges touching the page sides get outside padding and all other edges get
                    // between padding; for x 0 and width 0.5 the left is outside and the right is
                    // between. The comparisons with 0 and 1 are exact.
                    itemView.setPadding(
                        if (area.getX(isPortrait) == 0f) outsidePadding else betweenPadding,
                        betweenPadding,
                        if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1f) outsidePadding else betweenPadding,
                        betweenPadding
                    )
                }
            }

            // On a full-bleed page the first item loses all padding when it has a type and is not
            // a post.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && items[0].isPost().not()) {
                itemViewHolders[0].view.setPadding(0, 0, 0, 0)
            }

            // fullMargin keeps only the first item's top padding and zeroes the other three sides.
            if (fullMargin) {
                itemViewHolders[0].view.setPadding(0, itemViewHolders[0].view.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Draws each holder's Group.itemScore and its reasons 50 px right of the view's left edge at
     * its vertical centre, scoring against the canvas height minus the overlay's bottom margin,
     * and stops when areas outnumber holders.
     */
    protected open fun drawScoreOverlay(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) return
        var index = 0
        val width = canvas.width
        val height = canvas.height - resources.getDimensionPixelSize(R.dimen.score_overlay_bottom)
        for (area in template.getAreas(landscape)) {
            if (index >= itemViewHolders.size) break
            val view = itemViewHolders[index].view
            val whyList = StringBuilder()
            canvas.drawText("Score: " + Group.itemScore(width, height, area, section, items[index], landscape, whyList) + " why: " + whyList.toString(),
                    (view.x + 50), (view.y + view.height / 2), textPaint)
            ++index
        }
    }

    /**
     * The flag is kept so a toolbar attached later by updateHeader also hides its title; the
     * separator is hidden as well.
     */
    fun hideTitleView() {
        titleHidden = true
        headerView?.toolbar?.getTitleView()?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Clearing defaultBackground stops updateHeader from applying the inverted header drawable
     * over this color.
     */
    fun setHeaderBackground(backgroundColor: Int) {
        headerInverted = true
        defaultBackground = false
        setBackgroundColor(backgroundColor)
    }

    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }

    /**
     * These header presets only set flags; updateHeader checks subsections, then profile, then
     * magazine, so the first flag set in that order wins.
     */
    fun applyBareHeader() {
        hideTitleView()
        overlayHeader = true
        magazineHeader = true
        alwaysHideSeperator = true
        fullBleed = false
        setHeaderInverted(false)
    }

    fun applyProfileHeader() {
        hideTitleView()
        overlayHeader = true
        profileHeader = true
        alwaysHideSeperator = true
        fullBleed = false
        setHeaderInverted(false)
    }

    fun applySubsectionsHeader() {
        hideTitleView()
        overlayHeader = true
        subsectionsHeader = true
        fullBleed = false
        setHeaderInverted(false)
    }

    /**
     * Sets the page background to the inverted color or the theme's page background and returns
     * the value it was given.
     */
    fun setHeaderInverted(isInverted: Boolean): Boolean {
        headerInverted = isInverted
        defaultBackground = false
        val context = context
        setBackgroundColor(when {
            isInverted -> context.getColorCompat(R.color.page_background_inverted)
            else -> context.getThemeColor(R.attr.pageBackground)
        })

        return isInverted
    }

    /**
     * Items share the height left after the scrubber and a visible header; for height 1800,
     * scrubber 100 and header 200 they get 1500, so an area at y 0.5 starts at 200 + 750 = 950.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top
        scrubber?.let {
            val childHeight = it.measuredChildHeight
            height -= childHeight
        }
        val header = headerView
        val headerViewHeight: Int
        if (header != null && header.visibility != View.GONE) {
            headerViewHeight = header.measuredHeight
        } else {
            headerViewHeight = 0
        }

        val itemsTopPadding = headerViewHeight
        height -= itemsTopPadding

        val itemCount = itemViewHolders.size
        for (index in 0 until itemCount) {
            val view = itemViewHolders[index].view
            val area = template.getAreas(landscape)[index]
            val x = (area.getX(landscape) * width).toInt()
            var y: Int
            // On full-bleed pages, top-row areas start at 0 and lie under the header instead of
            // below it.
            if (fullBleed and (area.getY(landscape) == 0f)) {
                y = 0
            } else {
                y = (itemsTopPadding + (area.getY(landscape) * height).toInt())
            }
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        val layoutHeader = headerView
        if (layoutHeader != null && layoutHeader.visibility != View.GONE) {
            // The header spans the full width at the top; the background is placed at 0,0 with its
            // measured size.
            layoutHeader.layout(0, 0, width, layoutHeader.measuredHeight)
        }
        backgroundView.layout(0, 0, backgroundView.measuredWidth, backgroundView.measuredHeight)
    }

    /**
     * The scrubber is measured only while its height is still 0, and its child height is taken out
     * of the space for items.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMs: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        val fullHeightMs: Int = View.MeasureSpec.getSize(heightMeasureSpec)
        var heightMs: Int = fullHeightMs
        scrubber?.let {
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            val childHeight = it.measuredChildHeight
            heightMs -= childHeight
        }

        // Measure header
        val sectionHeaderHeight: Int
        val header = headerView
        if (header != null && header.visibility != View.GONE) {
            // The header gets an exact width and an unspecified height, so it takes as much height
            // as it needs.
            header.measure(View.MeasureSpec.makeMeasureSpec(widthMs, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fullHeightMs, View.MeasureSpec.UNSPECIFIED))
            sectionHeaderHeight = header.measuredHeight
        } else {
            sectionHeaderHeight = 0
        }

        heightMs -= sectionHeaderHeight

        landscape = widthMs < heightMs
        // First pass measures every item with common width 0; if more than one image-right card is
        // found, a second pass measures only those cards with their average image width, for
        // example 1080 and 960 giving 1020.
        measureItems(widthMs, heightMs, itemViewHolders, 0)
        var totalWidths = 0
        val itemCount = itemViewHolders.size
        var totalItemCount = 0
        var view: View
        var area: SectionPageTemplate.Area
        for (i in 0 until itemCount) {
            view = itemViewHolders[i].view
            area = template.getAreas(landscape)[i]
            if (canUseImageRightLayout(items[i], area, view)) {
                totalWidths += (view as FeedItemCardView).commonImageWidth
                ++totalItemCount
            }
        }
        if (totalItemCount > 1) {
            measureItems(widthMs, heightMs, itemViewHolders, totalWidths / totalItemCount)
        }

        backgroundView.setSubViewsOrientation(landscape)
        // The background covers the full height, including the header and scrubber space.
        backgroundView.measure(View.MeasureSpec.makeMeasureSpec(widthMs, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fullHeightMs, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMs, fullHeightMs)
    }

    /**
     * A non-zero commonWidthForImage marks the second pass: only cards that can use the
     * image-right layout are re-measured, and they get that image width first.
     */
    private fun measureItems(widthMs: Int, heightMs: Int, viewHolders: List<SectionItem>, commonWidthForImage: Int) {
        var itemViewHolder: SectionItem
        var titleView: View?
        var area: SectionPageTemplate.Area
        var width: Int
        var height: Int
        var maxHeight: Int
        var subHeight: Int
        var subWidth: Int
        var top: Int
        var left: Int
        val supportsImageRight = commonWidthForImage != 0
        val itemCount = viewHolders.size
        var item: FeedItem
        for (i in 0 until itemCount) {
            itemViewHolder = viewHolders[i]
            area = template.getAreas(landscape)[i]
            item = items[i]
            if (supportsImageRight && !canUseImageRightLayout(item, area, itemViewHolder.view)) continue
            width = (area.getWidth(landscape) * widthMs).toInt()
            height = (area.getHeight(landscape) * heightMs).toInt()
            val header = headerView
            // On full-bleed pages a top-row area grows by the header's height and may extend that
            // far, since it is laid out under the header.
            maxHeight = if (fullBleed && area.getY(landscape) == 0f && header != null && header.visibility != View.GONE) {
                height += header.measuredHeight
                header.measuredHeight + heightMs
            } else {
                heightMs
            }
            left = (area.getX(landscape) * widthMs).toInt()
            top = (area.getY(landscape) * heightMs).toInt()
            subWidth = Math.min(widthMs - left, width)
            // Sizes are clipped to the space left from the area's origin; for heightMs 1500, y 0.7
            // and height 0.4 the height is 600, top 1050, so subHeight is min(450, 600) = 450.
            subHeight = Math.min(maxHeight - top, height)

            // Hidden-message views may need smaller text to fit the area they are about to be
            // measured into.
            if (itemViewHolder is LayoutSectionItemView) {
                titleView = itemViewHolder.view.findViewById(R.id.hidden_item_message)
                if (titleView != null) {
                    adjustTitleTextSize(titleView as TextView, subHeight)
                }
            }
            if (supportsImageRight) {
                (itemViewHolder as FeedItemCardView).commonImageWidth = commonWidthForImage
            }
            itemViewHolder.view.measure(View.MeasureSpec.makeMeasureSpec(subWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(subHeight, View.MeasureSpec.EXACTLY))
        }
    }

    /**
     * Only the item-removed text is shrunk, and only when two lines do not fit; for subHeight 100
     * with margins of 10 each, 80 px remain, so a 48 px line height (96 for two lines) switches to
     * the small size.
     */
    private fun adjustTitleTextSize(removedTextView: TextView, subHeight: Int) {
        val lps = removedTextView.layoutParams as ViewGroup.MarginLayoutParams
        val availableHeight = subHeight - lps.topMargin - lps.bottomMargin
        val lineHeight = findActivity().resources.getDimensionPixelSize(R.dimen.removed_text_line_height)
        if (removedTextView.text == resources.getText(R.string.item_removed) && lineHeight * 2 > availableHeight) {
            removedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, findActivity().resources.getDimensionPixelSize(R.dimen.removed_text_small_size).toFloat())
        }
    }

    fun updateHeader(mastheadClickListener: View.OnClickListener,
                     menuItemClickListener: Toolbar.OnMenuItemClickListener?,
                     upClickListener: View.OnClickListener,
                     openedFromThirdParty: Boolean,
                     followButtonEnabled: Boolean,
                     toolbarPool: ObjectPool?,
                     sectionLinks: List<ValidSectionLink>?,
                     subsectionsBarState: SectionSpacePresenter.ParcelHolder?,
                     linkClickedListener: ((ValidSectionLink) -> Unit)?) {
        // Without a header view nothing is set up.
        val header = headerView ?: return
        // Reads as alwaysHideSeperator or (not full bleed and an image page).
        var hideDivider = alwaysHideSeperator || !fullBleed && imagePage
        var needToolbar = true
        // Reads as headerInverted or (full bleed without an overlay header).
        var inverted = headerInverted || fullBleed && !overlayHeader
        if (this.subsectionsHeader) {
            header.showSectionLinks(section, parentSection, navFrom, sectionLinks, subsectionsBarState, linkClickedListener)
            needToolbar = false
        } else if (profileHeader) {
            header.showProfile(section)
        } else if (magazineHeader) {
            header.showCommunity(section)
            inverted = true
        } else if (group.franchiseMeta?.title?.isNotBlank() == true) {
            header.showFeedItem(section, group.franchiseMeta)
            inverted = false
            hideDivider = true
        } else {
            if (inverted && !overlayHeader && defaultBackground) {
                header.setBackgroundResource(R.drawable.header_inverted_background)
            }

            if (sectionLinks != null && parentSection != null && parentSection.isTopic) {
                val parentTitle = parentSection.displayTitle
                val matchingLink = sectionLinks.find { it.remoteId == section.remoteId }
                val linkTitle = matchingLink?.title
                // The title is "Parent:\nLink" when the matching link's title differs from the
                // parent's title, otherwise the parent's title alone; tapping the actions opens
                // the fast section switcher.
                var title: CharSequence? = if (linkTitle != null && linkTitle != parentTitle) parentTitle + ":\n" + linkTitle else parentTitle
                if (parentSection.isTopic) {
                    title = title?.let { it.toFormattedTopicTitle() }
                }
                val context: Context = context
                header.showActions(
                    title, if (inverted) context.getColorCompat(R.color.header_actions_inverted)
                    else context.getThemeColor(R.attr.headerTextColor),
                    upClickListener,
                    View.OnClickListener { FastSectionSwitcher(findActivity(), section, parentSection, sectionLinks, linkClickedListener).show() }
                )
                // The subsections and topic-links headers carry their own controls, so no toolbar
                // is attached for them.
                needToolbar = false
            }
        }

        if (needToolbar) {
            val user = FlipboardManager.instance.user
            var toolbar: FLToolbar? = null
            if (toolbarPool != null) {
                // The first pooled FLToolbar with the same inversion is taken out of the pool for
                // reuse.
                val index = toolbarPool.items.indexOfFirst { it is FLToolbar && it.isInverted == inverted }
                if (index >= 0) {
                    toolbar = toolbarPool.items.removeAt(index) as FLToolbar
                }
            }
            if (toolbar != null && toolbar.parent != null) {
                CrashReporter.reportException(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : " + toolbar.parent::class)
            }
            // A new toolbar is inflated when none was pooled or the pooled one still has a parent;
            // only a newly inflated toolbar runs this menu and listener setup, a reused one skips
            // it.
            if (toolbar == null || toolbar.parent != null) {
                val toolbarLayout = if (inverted) R.layout.toolbar_inverted else R.layout.toolbar_default
                toolbar = LayoutInflater.from(context).inflate(toolbarLayout, this, false) as FLToolbar
                if (menuItemClickListener != null) {
                    toolbar.addMenuListener(menuItemClickListener)
                }

                // Section menu entries are only added once the user is ready.
                if (user.isReady()) {
                    toolbar.inflateMenu(R.menu.section_menu)
                    toolbar.setMenuItemVisible(R.id.menu_non_cover_stories, section.isCoverStories.not())
                    toolbar.setMenuItemVisible(R.id.menu_tablet_option, FlipboardManager.instance.isTabletDevice)
                    toolbar.setMenuItemVisible(R.id.menu_report_user, getReportUserVisibility())
                    toolbar.setMenuItemVisible(R.id.menu_hidden_option, false)

                    // Set up context menu for web links associated with this section
                    val currentServiceName = section.serviceName
                    val webLinkMap = ArrayMap<Int, String>()
                    val webLinks = user.getWebLinks(currentServiceName)
                    for (link in webLinks) {
                        toolbar.addMenuItem(0, link.title)
                        // Links are keyed by the hash of their title, so links whose titles share
                        // a hash code keep only the last URL; a click whose title matches opens
                        // that URL.
                        webLinkMap.put(link.title.hashCode(), link.url)
                    }

                    if (webLinkMap.isNotEmpty()) {
                        toolbar.addMenuListener(Toolbar.OnMenuItemClickListener { item ->
                            if (item.title != null && webLinkMap.containsKey(item.title.hashCode())) {
                                FlipUtil.openDetailForResult(context as Activity, webLinkMap[item.title.hashCode()], false)
                                return@OnMenuItemClickListener true
                            }
                            false
                        })
                    }
                }

                toolbar.setCustomTitleView(R.layout.toolbar_title_view)
                toolbar.setupAdDebugMenu(section)
                val blockItemId = R.id.menu_block
                // Block shows only for Flipboard-service sections other than the current user's
                // profile, with the title switching between block and unblock.
                toolbar.setMenuItemVisible(blockItemId, section.isFlipboardService && !section.isCurrentUserProfile)
                val blockMenuItemTitle = context.getString(if (section.isBlockedAuthor) R.string.unblock_with_name else R.string.block_with_name, section.displayTitle)
                toolbar.setMenuItemTitle(blockItemId, blockMenuItemTitle)
                toolbar.configureNavigation(true, openedFromThirdParty, null)

                if (user.isReady() && section.meta.ecommerceCheckoutURL == null) {
                    toolbar.setMenuItemVisible(R.id.menu_checkout, false)
                }

                // The density item shows the section's current prominence override label; it is
                // hidden when opened from a third party or when isBoxerApp is set.
                if (!openedFromThirdParty && !FlipboardManager.instance.isBoxerApp) {
                    val densityPreference: String = SettingsDensityActivity.densityLabel(section.prominenceOverrideType, true)
                    val currentDensity = mgr.resources.getString(R.string.density_label) + ": " + densityPreference
                    toolbar.setMenuItemTitle(R.id.menu_density, currentDensity)
                } else {
                    toolbar.setMenuItemVisible(R.id.menu_density, false)
                }
            }

            // Everything from here runs for both reused and newly inflated toolbars.
            if (magazineHeader) {
                toolbar.showCommunityLabel(section, navFrom)
            } else {
                toolbar.hideCommunityLabel()
            }

            sectionCover = group.items.firstOrNull()?.isSectionCover() ?: false
            val sectionOwnedByUser = section.isMagazine && section.isOwnedBy(mgr.user)
            val shouldShowOverflow = section.isPublicMagazine || magazineHeader || section.isFlipboardService || section.isTopic
            // The social item is always shown as an action for magazines the user owns, and
            // otherwise stays in the overflow.
            toolbar.setMenuItemVisibility(R.id.menu_social, shouldShowOverflow,
                    if (sectionOwnedByUser) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            val menuItemToShowSocialOptions = toolbar.getMenu().findItem(R.id.menu_social)
            val socialActionView = menuItemToShowSocialOptions.actionView
            // Clicks on the social action view go through the same listener as the menu item.
            socialActionView.setOnClickListener {
                menuItemListener.onMenuItemClick(menuItemToShowSocialOptions)
            }
            toolbar.addMenuListener(menuItemListener)
            toolbar.setMenuItemVisible(R.id.menu_owner_cover_option, sectionCover && sectionOwnedByUser)
            val subscribedToMagazine = !sectionOwnedByUser && mgr.user.isMagazineSubscribed(section)
            toolbar.setMenuItemVisible(R.id.menu_subscriber_cover_option, sectionCover && subscribedToMagazine)
            // The editor item stays in the overflow only for public magazines the user owns;
            // otherwise it shows as an action when the user can edit.
            toolbar.setMenuItemVisibility(R.id.menu_editor_option, section.canEditBy(user),
                    if (sectionOwnedByUser && section.isPublicMagazine) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.setMenuItemVisible(R.id.menu_profile_link, profileHeader && section.meta.profileSectionLink != null)

            // Customize appearance of toolbar
            val customTitleView = toolbar.getTitleView()
            customTitleView?.let {
                // When opened from a third party, the title only gets its visibility; no click,
                // logo or text is set.
                customTitleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!openedFromThirdParty) {
                    customTitleView.setOnClickListener(mastheadClickListener)
                    val titleLabel = customTitleView.findViewById<View>(R.id.header_title) as FLTextIntf
                    val sectionMeta = section.meta
                    // The light logo goes with an inverted header and the dark one otherwise; a
                    // logo with a valid URL replaces the text title.
                    val mastheaderLogo = if (inverted) sectionMeta.mastheadLogoLight else sectionMeta.mastheadLogoDark
                    if (mastheaderLogo != null && mastheaderLogo.hasValidUrl()) {
                        val titleLogo = customTitleView.findViewById<FLMediaView>(R.id.header_title_image)
                        titleLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageManager.createBuilder(customTitleView.context)
                                .load(mastheaderLogo)
                                .fitCenter()
                                .into(titleLogo)
                        titleLogo.visibility = View.VISIBLE
                        titleLabel.setVisibility(View.GONE)
                    } else {
                        titleLabel.setText(section.displayTitle)
                        val context: Context = customTitleView.context
                        val textColor = if (inverted)
                            context.getColorCompat(R.color.title_inverted) else context.getThemeColor(R.attr.headerTextColor)
                        titleLabel.setTextColor(textColor)
                    }
                    val dropdownView = customTitleView.findViewById<ImageView>(R.id.header_drop_arrow)
                    // The drop arrow is hidden for cover stories; otherwise it is tinted white on
                    // inverted headers and forwards clicks to the title.
                    if (section.isCoverStoriesSection) {
                        dropdownView.visibility = View.GONE
                    } else {
                        dropdownView.setColorFilter(ColorUtils.createColorFilter(if (inverted) Color.WHITE else customTitleView.context.getThemeColor(R.attr.iconColor)))
                        dropdownView.setOnClickListener { customTitleView.performClick() }
                    }
                }
            }

            toolbar.dividerEnabled = !hideDivider
            val firstItem = group.items.firstOrNull()
            val coverIsDisplayed = firstItem != null && firstItem.isSectionCover()
            // The follow button needs the feature enabled and a followable section, plus either
            // not being opened from a third party, a profile header, or a section cover as the
            // first item.
            val showFollowingIndicator = !openedFromThirdParty || profileHeader || coverIsDisplayed
            this.followButtonVisible = followButtonEnabled && showFollowingIndicator && section.canFollow(user)

            updateFollowButton(toolbar, section)

            // Finally, drop the toolbar into the appropriate view within the header view.
            header.toolbar = toolbar
        }
    }

    /**
     * Creates a session only when the group has open-measurement verification data; otherwise
     * measurementSession is left unchanged.
     */
    fun initOpenMeasurement() {
        group.openMeasurementVerification?.let {
            measurementSession = NativeAdSession.create(this, context, it)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The score overlay is drawn over the children only when a debug paint exists and the
        // layouts logger is enabled.
        if (debugPaint != null && layouts.isEnabled) {
            drawScoreOverlay(canvas, debugPaint)
        }
    }

    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val childView = getChildAt(index)
        if (childView !is SectionHeaderView) {
            if (childView !is PageBackgroundView) {
                return index - 1
            }
            if (!group.hideHeader) {
                return childCount - 2
            }
        }
        return childCount - 1
    }

    /**
     * A section cover fills the page: the header lies over it without a separator.
     */
    fun applyCoverStyle() {
        // Only sets flags; they take effect the next time updateHeader runs.
        overlayHeader = true
        alwaysHideSeperator = true
    }
}
