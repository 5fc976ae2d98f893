/*
 * Turns a list of Group objects into flip pages for a FlipView. instantiateItem builds each page
 * with createPage, then either wraps it with a top padding (and, when subsections exist, a
 * subsections bar) or gives it a full header, rebinds its items and adds it to the FlipView;
 * destroyItem detaches it, returns its header toolbar to a shared pool and posts the destroyed
 * callback. createPage picks a loading, ad or regular page and, for each item, gets a view from
 * createItemView while adjusting page-wide flags such as fullBleed and the inverted header.
 * createItemView tests item kinds in a fixed order where the first match wins, falling back to a
 * placeholder view. Item ids hidden by the user are collected from an event stream and render as
 * placeholders on pages built afterwards.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.AppResources
import app.store.JsonHelper
import app.util.ColorUtils
import app.util.DisplayUtil
import app.util.ObjectPool
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.DfpMraidAdView
import flipboard.gui.section.item.FeedItemCardView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.LayoutSectionItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PageboxView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.SectionItemCardView
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardHeroItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.TopicMagazineCarouselView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoCarouselItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.item.VideoPreviewItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.SectionSpacePresenter.ParcelHolder
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import flipboard.util.SocialActions
import flipboard.util.bindToActivity
import flipboard.util.FlipUtil

/**
 * Holds the listeners and flags handed to every page it builds; sectionPageDestroyed runs with the
 * destroyed page's Group as its receiver, after that page has been removed.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsFilter: ParcelHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val mraidFullBleedEnabled: Boolean,
    private val followButtonEnabled: Boolean,
    private val openedFromThirdParty: Boolean,
    private val usageTracker: SectionUsageTracker?,
    private val showSubsectionBar: Boolean,
    private val sectionPageDestroyed: Group.() -> Unit
) : FlipPagerAdapter() {
    /**
     * Assigning a new list calls notifyDataSetChanged, so the pager asks getItemPosition again for
     * every live page and drops pages whose group is gone.
     */
    var groups: List<Group> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Shared by all pages: destroyItem puts detached header toolbars into it and updateHeader
     * receives it, so toolbars can move from destroyed pages to new ones.
     */
    private val viewPool: ObjectPool = ObjectPool(6)
    /**
     * Filled by the subscription in init and read by createPage, so a hidden item becomes a
     * placeholder only on pages instantiated after the event; pages already on screen are not
     * rebuilt from this set.
     */
    private val hiddenItemIds = mutableSetOf<String>()

    /**
     * Reads the FeedItem from itemView.tag at click time, so the tag must hold a FeedItem by then
     * or the cast throws; the menu title comes from the author's section link, else the topic's,
     * and may be null.
     */
    private class SectionItemClickListener(private val itemView: View, private val activity: FlipboardActivity,
                                           private val section: Section) : View.OnClickListener {
        override fun onClick(view: View) {
            val item = itemView.tag as FeedItem
            val itemFeedSectionLink = item.getAuthorSectionLink() ?: item.getTopicSectionLink()
            SocialActions.showItemMenu(activity, itemView, section, item, "layout",
                    itemFeedSectionLink?.title)
        }
    }

    /**
     * The subscription is tied to the activity through bindToActivity; only ItemHiddenEvent with a
     * non-null item id is kept, and the set ignores repeated ids.
     */
    init {
        FlipboardManager.instance.user.itemEventBus.messages.bindToActivity(activity).subscribe { event ->
            if (event is UserSession.ItemHiddenEvent) {
                event.item.id?.let { hiddenItemIds.add(it) }
            }
        }
    }

    /**
     * Identity match is enough because instantiateItem returns the very view it added to the
     * FlipView.
     */
    override fun isViewFromObject(view: View, any: Any) = view === any

    override val count get() = groups.size

    /**
     * Maps a live page back to its group's current index: with groups [A, B, C] a page built for B
     * reports 1, and after groups is replaced by [A, C] it reports 1 again because the index is
     * looked up fresh. SectionPage is tested first so a page that is itself a ViewGroup is not
     * treated as a wrapper.
     */
    override fun getItemPosition(`object`: Any): Int {
        // The page is either the object itself or the first child of its container.
        val page = when (`object`) {
            is SectionPage -> `object`
            is ViewGroup -> (`object`.getChildAt(0) as? SectionPage)
            else -> null
        }
        // -2 marks a page whose group is no longer present.
        var pos = -2
        if (page != null) {
            // indexOf compares with equals, so an equal but distinct Group in the new list still
            // keeps the page.
            val index = groups.indexOf(page.group)
            if (index >= 0) {
                pos = index
            }
        }
        return pos
    }

    /**
     * Builds, decorates and attaches the page for groups[pos]; the returned view is the object the
     * pager later hands to isViewFromObject, getItemPosition and destroyItem.
     */
    override fun instantiateItem(destinationView: ViewGroup, pos: Int): Any {
        val flipView = destinationView as FlipView
        val group = groups[pos]
        // With full-bleed MRAID on, a page whose items are all "mraid" or any flagged full bleed
        // takes the whole page. An empty items list counts as all "mraid". The result sets
        // hideHeader on the group.
        val isFullBleedMraidAd = if (mraidFullBleedEnabled) group.items.all { it.type == "mraid" } || group.items.any { it.isMraidFullBleed() } else false
        // Set before createPage because createPage reads group.hideHeader into each item's
        // hasOpaqueHeader, which turns off template full bleed for those items.
        group.hideHeader = isFullBleedMraidAd

        // Passed down to createItemView, where a favorite cover page blocks the roundup view.
        val isSingleFavoriteCover = group.pageType ==  Group.PageType.FAVORITE_COVER
        val pageView: View
        val page = createPage(activity, section, navSection, group, isSingleFavoriteCover, hiddenItemIds, onClickListener, onHorizontalPageChange, usageTracker, navFrom)
        // The navigation section, when given, decides the header style instead of the displayed
        // section.
        val sectionToUse = navSection ?: section

        // Only the first page gets a special header, and the checks run in order, so a section
        // that is both a topic and a community gets the subsections header.
        if(pos == 0) {
            when {
                sectionToUse.isTopic -> page.applySubsectionsHeader()
                sectionToUse.hasProfileSidebar -> page.applyProfileHeader()
                sectionToUse.isCommunity -> page.applyBareHeader()
            }
        }

        // The bar appears only on the first page and only when the adapter was asked for it; such
        // a page never gets updateHeader below.
        val showSubsectionBarForPage = showSubsectionBar && pos == 0
        if (showSubsectionBarForPage) {
            if (subsections != null) {
                // Stack the subsections bar above the page.
                val container = LinearLayout(activity)
                pageView = container
                // The top padding comes from a dimension resource and is applied to the container,
                // not to the page itself.
                container.setPadding(0, container.resources.getDimensionPixelSize(AppResources.ResIds.page_top_padding), 0, 0)
                container.orientation = LinearLayout.VERTICAL
                container.addView(TopicSpaceSubsectionsBar(activity).apply {
                    setShowUnderline(false)
                    // Each selection in the bar is forwarded to onSubsectionSelected; when that
                    // callback is null the selection is ignored.
                    bindSubsections(subsections, section.remoteId, subsectionsFilter) { selectedSubsection ->
                        onSubsectionSelected?.invoke(selectedSubsection)
                    }
                })
                // Height 0 with weight 1 makes the page fill whatever height the bar leaves inside
                // the vertical container.
                container.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            } else {
                // Wrap the page in a padded container.
                val container = FrameLayout(activity)
                pageView = container
                container.setPadding(0, container.resources.getDimensionPixelSize(AppResources.ResIds.page_top_padding), 0, 0)
                container.addView(page)
            }
        } else {
            // A magazine's first page skips the header while it is still the loading page; every
            // other unwrapped page, including a magazine's later pages, gets the masthead, menu,
            // up button and toolbar pool.
            if (!(sectionToUse.isMagazine && pos == 0 && group.pageType == Group.PageType.LOADING)) {
                page.updateHeader(mastheadClickListener, onMenuItemClickListener, onUpClickListener, openedFromThirdParty, followButtonEnabled, viewPool,
                        subsections, subsectionsFilter, onSubsectionSelected)
            }
            pageView = page
        }
        // Items are rebound before the page is added to the FlipView.
        page.rebindItems()
        // The second argument is false exactly when the page was wrapped in a container above.
        flipView.addPage(pageView, !showSubsectionBarForPage)
        return pageView
    }

    /**
     * Receives the object returned by instantiateItem, which is always one of the ViewGroups built
     * there; only an unwrapped SectionPage goes through the toolbar recycling and the destroyed
     * callback below.
     */
    override fun destroyItem(destinationView: ViewGroup, pos: Int, `object`: Any) {
        destinationView.removeView(`object` as ViewGroup)
        if (`object` is SectionPage) {
            val headerView = `object`.headerView
            val toolbar = headerView?.toolbar
            if (headerView != null && toolbar != null) {
                // The toolbar is detached from the header before pooling; if it still has a parent
                // afterwards it is reported and left out of the pool, so the pool only gets views
                // without a parent.
                headerView.removeView(toolbar)
                if (toolbar.parent == null) {
                    viewPool.release(toolbar)
                } else {
                    CrashReporter.reportException(IllegalStateException("Toolbar still had a parent"), "Parent was a ${toolbar.parent?.javaClass}")
                }
            }
            // Report the destroyed page's group asynchronously.
            destinationView.post {
                // Runs on a later turn of the view's message queue, after the page has been
                // removed.
                sectionPageDestroyed(`object`.group)
            }
        }
    }

    /**
     * Per-item layout facts passed from createPage to createItemView; hasOpaqueHeader is mutable
     * because createItemView sets it for activity items before building their child view with the
     * same instance.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    )

    /**
     * Both builders live here so they can run without an adapter instance.
     */
    companion object {
        /**
         * Must run on the UI thread, which is asserted first; checks no-content, loading, ad and
         * regular groups in that order, and an earlier match returns without looking at the items.
         */
        fun createPage(activity: FlipboardActivity, section: Section, navSection: Section?, group: Group,
                       isSingleFavoriteCover: Boolean,
                       hiddenItemSet: Set<String>,
                       onClickListener: View.OnClickListener,
                       onHorizontalPageChange: () -> Unit,
                       usageTracker: SectionUsageTracker?,
                       navFrom: String
        ): SectionPage {
            FlipUtil.assertUiThread("SectionViewAdapter.getPageForGroup")
            if (group.pageType === Group.PageType.NO_CONTENT) {
                // Same loading view as the LOADING case, but with its loading indicator hidden.
                return LoadingSectionView(activity, section, navSection, navFrom).apply { hideLoading() }
            }

            if (group.pageType === Group.PageType.LOADING) {
                return LoadingSectionView(activity, section, navSection, navFrom)
            }

            // An ad group becomes one full-bleed page with a single AdItemView, and its items list
            // is not processed.
            if (group.ad != null) {
                val ad = group.ad!!.ad
                val sectionView = AdSectionView(activity, group, section, navSection, navFrom, ad)
                val adItemView = View.inflate(activity, AppResources.LayoutRes.item_ad, null) as AdItemView
                adItemView.bindAd(section, group.ad)
                adItemView.setVideoInfo(sectionView.ad)
                sectionView.addItemViewHolder(adItemView)
                sectionView.fullBleed = true
                return sectionView
            }

            // Only regular pages reach the per-item loop, and only the first matching
            // all-of-one-type branch below applies; a page with mixed types gets none of these
            // page kinds.
            val sectionPage = SectionPage(activity, group, section, navSection, usageTracker, navFrom)
            var fullBleedImagePage = false
            when {
                // all() is true for an empty list, so an empty group is marked as an image page.
                group.items.all { it.type == "image" } -> {
                    sectionPage.setImagePage(true)
                    val hasInvertedHeader = FlipboardManager.instance.isTabletDevice
                    // fullBleedImagePage is true only on tablets for an all-image page; it drives
                    // both the inverted header and the inverted item backgrounds.
                    fullBleedImagePage = when {
                        hasInvertedHeader -> true
                        else -> false
                    }
                }
                group.items.all { it.type == "video" } -> {
                    sectionPage.setVideoPage(true)
                }
                group.items.all { it.type == "section" } -> {
                    sectionPage.setSectionTilePage(true)
                }
                group.items.all { it.type == "audio" } -> {
                    sectionPage.setAudioPage(true)
                }
            }
            sectionPage.setHeaderInverted(fullBleedImagePage)
            // Orientation is read once per page and used to choose between portrait and landscape
            // template areas and flags.
            val isVerticalOrientation = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Only the first item that has an H.264 URL may autoplay: with items [plain post,
            // video with URL, video with URL], only index 1 gets autoplay.
            var firstContentAreaVisited = true
            for (index in 0 until group.items.size) {
                var item = group.items[index]
                var itemType = item.type
                // An item with no type is reported and logged, then replaced by the first item
                // that refers to it when one exists; itemType only steers the page-level checks,
                // while createItemView still tests the item itself.
                if (itemType == null) {
                    CrashReporter.reportException(IllegalStateException("Unknown item in group"), JsonHelper.toJson(item))
                    val log = FlipLog.main
                    if (log.isEnabled) {
                        Log.i(FlipLog.tag, "Not sure what kind of item $item is!")
                    }
                    item = item.referredByItems?.firstOrNull() ?: item
                    // Items of unknown type are treated as status items.
                    itemType = "status"
                }
                // Areas are matched to items by index, so the template must have at least as many
                // areas as the group has items for this orientation or this lookup throws.
                val itemViewArea = group.template.getAreas(isVerticalOrientation)[index]
                val isItemFullBleedByTemplate = (isVerticalOrientation && itemViewArea.fullBleedPortrait) || (!isVerticalOrientation && itemViewArea.fullBleedLandscape)
                // A group with franchise meta never goes full bleed, whatever the template says.
                val isFullBleed = isItemFullBleedByTemplate && group.franchiseMeta == null
                val hasExcerpt = item.strippedExcerptText?.isNotEmpty() == true
                val hasTitle = item.title?.isNotEmpty() == true
                // Only the pagebox path can produce null here, which leaves the item off the page;
                // createItemView itself always returns a view.
                val itemView: SectionItem? = when {
                    itemType == "pagebox" -> {
                        // A pagebox item needs the group's pagebox and its hints, otherwise
                        // building the page throws.
                        val sidebarGroup = group.pagebox ?: throw IllegalStateException("Missing pagebox in pagebox group")
                        val pageboxHints = sidebarGroup.pageboxHints ?: throw IllegalStateException("Missing pagebox hints in pagebox group")
                        // pageboxList pages go full bleed only on phones.
                        val isPhone = FlipboardManager.instance.isPhone
                        val phoneHacks = listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
                        when {
                            pageboxHints.type == "pageboxList" -> {
                                (View.inflate(activity, AppResources.LayoutRes.pagebox_list, null) as PageboxList).also { sectionPage.fullBleed = isPhone }
                            }
                            pageboxHints.type == "pageboxGrid" -> {
                                (View.inflate(activity, AppResources.LayoutRes.pagebox_grid, null) as PageboxGrid)
                            }
                            // These four hint types all map to a plain PageboxView.
                            phoneHacks.contains(pageboxHints.type) -> {
                                PageboxView(activity)
                            }
                            pageboxHints.type == "pageboxCarousel" -> {
                                val carousel = View.inflate(activity, AppResources.LayoutRes.pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                                sectionPage.fullBleed = true
                                // The carousel is bound right away with the section and no item.
                                carousel.setItem(section, null)
                                carousel
                            }
                            else -> null
                        }
                    }
                    else -> {
                        // positionInSection counts from the group's first display number, e.g.
                        // firstItemDisplayNumber 10 at index 2 gives 12; itemsOnPage is the
                        // template's item count, not the group's.
                        val itemFlags = ItemViewFlags(
                            area = itemViewArea,
                            inverted = fullBleedImagePage,
                            hasOpaqueHeader = group.franchiseMeta != null || group.hideHeader,
                            positionInSection = group.firstItemDisplayNumber + index,
                            itemsOnPage = group.template.numberOfItems,
                            positionInGroup = index
                        )
                        // Picks the item whose H.264 URL decides autoplay: the video itself, a
                        // post's inline video, or the inline video of the item a native ad refers
                        // to.
                        val h264Item = when {
                            item.isVideo() -> item
                            item.isPost() -> item.getInlineH264VideoItem()
                            item.isNativeAd() -> item.refersTo?.getInlineH264VideoItem()
                            else -> null
                        }
                        val itemAllowsAutoPlay = h264Item?.h264URL != null && firstContentAreaVisited
                        if (itemAllowsAutoPlay) {
                            firstContentAreaVisited = false
                        }
                        // The page is passed as parent for inflation, and the hidden check uses
                        // this item's id.
                        createItemView(LayoutInflater.from(activity), sectionPage, section, group, item,
                                isSingleFavoriteCover, itemFlags, itemAllowsAutoPlay, hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange, false, usageTracker).also {
                            val isPhone = FlipboardManager.instance.isPhone
                            // Page-wide flags are written per item, so on a multi-item page a
                            // later item can overwrite an earlier one: a first item setting
                            // fullBleed true is undone by a second item with a caption. Only the
                            // first matching branch runs for each item.
                            when {
                                item.captionItem != null || item.isStoryboardSection() -> {
                                    sectionPage.fullBleed = false
                                }
                                // Because && binds tighter than ||, every "image" item enters this
                                // branch, while a "post" enters only with no excerpt, no title and
                                // an available image.
                                itemType == "image" || itemType == "post" && !hasExcerpt && !hasTitle && item.availableImage != null -> {
                                    // Full bleed here needs a non-tablet device, an image whose
                                    // aspect matches the area, and a full-bleed area.
                                    if (!FlipboardManager.instance.isTabletDevice && ImageItemViewPhone.matchesScreenAspect(item, itemViewArea.getWidth(isVerticalOrientation), itemViewArea.getHeight(isVerticalOrientation)) && isFullBleed) {
                                        sectionPage.fullBleed = true
                                    }
                                }
                                itemType == "post" || itemType == "promotedAction" -> {
                                    if (!section.meta.numbered) {
                                        // A post with 12 or more images on a single-area template
                                        // counts as a gallery and keeps its margins; numbered
                                        // sections never go full bleed from this branch.
                                        val hasGallery = item.getImageCount() >= 12 && group.template.areas.size == 1
                                        val itemHasCaption = item.captionItem != null
                                        if (!hasGallery && isFullBleed && item.canShowFullBleedImage(itemViewArea.getWidth(isVerticalOrientation), itemViewArea.getHeight(isVerticalOrientation)) && !itemHasCaption) {
                                            sectionPage.fullBleed = true
                                        }
                                    }
                                }
                                item.isAlbum() -> {
                                    // Extra margins apply only when the album is the group's
                                    // single item and has child items.
                                    if (item.items?.isNotEmpty() == true && index == 0 && group.items.size == 1) {
                                        sectionPage.fullMargin = true
                                    }
                                }
                                itemType == "audio" -> {
                                    if (!FlipboardManager.instance.isTabletDevice && isFullBleed) {
                                        sectionPage.fullBleed = true
                                    }
                                }
                                itemType == "section" -> {
                                    // Works out to isPhone && isFullBleed: phones follow the
                                    // template, other devices always get false.
                                    sectionPage.fullBleed = (when {
                                        isPhone -> isFullBleed
                                        else -> isPhone
                                    })
                                }
                                // Covers and full-bleed MRAID ads invert the header and apply the
                                // cover style, taking full bleed from the template.
                                itemType == "sectionCover" || item.isMraidFullBleed() -> {
                                    sectionPage.setHeaderInverted(true)
                                    sectionPage.fullBleed = isFullBleed
                                    sectionPage.applyCoverStyle()
                                }
                                item.isVideoAd() -> {
                                    if (group.template.numberOfItems == 1) {
                                        // Only a one-item template takes its header color from the
                                        // ad item.
                                        sectionPage.setHeaderBackground(ColorUtils.parseHexColor(item.backgroundColor.orEmpty()))
                                    }
                                }
                                item.isStoryBoard() -> {
                                    sectionPage.alwaysHideSeperator = true
                                }
                                item.isMraidAd() -> {
                                    // A lone MRAID ad fills the page with an inverted header;
                                    // sharing a page, it only switches to a light background when
                                    // the view is an MraidAdItemView.
                                    when (itemFlags.itemsOnPage) {
                                        1 -> {
                                            sectionPage.fullBleed = true
                                            sectionPage.setHeaderInverted(true)
                                        }
                                        else -> {
                                            (it as? MraidAdItemView)?.setLightBackground(true)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (itemView != null) {
                    val viewHolder: SectionItem = when {
                        // A muted item shows a placeholder in its place and the view built above
                        // is discarded.
                        section.isMuted(item) -> LayoutSectionItemView(activity, sectionPage, AppResources.LayoutRes.item_placeholder)
                        else -> itemView
                    }

                    // Allow item to perform click action when tapped.
                    viewHolder.view.setOnClickListener(onClickListener)

                    // Attach the listener that opens the item's menu.
                    viewHolder.setClickListener(0, SectionItemClickListener(viewHolder.view, activity, section))

                    // Views are added in item order, matching the template areas used above.
                    sectionPage.addItemViewHolder(viewHolder)
                }
            }
            return sectionPage
        }

        /**
         * Tests item kinds in a fixed order and the first true branch wins, so moving a branch
         * changes which view an item gets. Every non-null result gets a normal or inverted item
         * background, and a null result becomes a placeholder that gets no background here.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: Group?,
                           item: FeedItem, pageIsSingleFavoriteCoverSection: Boolean, itemViewFlags: ItemViewFlags,
                           itemAllowsAutoPlay: Boolean, isHiddenByUser: Boolean, onClickListener: View.OnClickListener,
                           onHorizontalPageChange: () -> Unit = {}, isChildItem: Boolean, usageTracker: SectionUsageTracker?): SectionItem {
            val isPhone = FlipboardManager.instance.isPhone
            val isVerticalOrientation = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // True when the area is full bleed for the current orientation and the header is not
            // opaque.
            val mustFullBleed = (isVerticalOrientation && itemViewFlags.area.fullBleedPortrait || !isVerticalOrientation && itemViewFlags.area.fullBleedLandscape) && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect with 1.25: on a 1080 x 1920 portrait screen, an
            // area of width 1 and height 0.5 gives 1080 / 960 = 1.125 (not wide), while height 0.4
            // gives 1080 / 768 ≈ 1.41 (wide).
            val isItemWide = 1.25 < DisplayUtil.getScreenWidth() * itemViewFlags.area.getWidth(isVerticalOrientation) / (DisplayUtil.getScreenHeight() * itemViewFlags.area.getHeight(isVerticalOrientation))
            val allowShowingSectionActionsButton = group?.pageType == Group.PageType.FAVORITE_COVER
            val itemView: SectionItem? = when {
                // Hidden items win over every other kind, storyboards included.
                isHiddenByUser -> {
                    LayoutSectionItemView(inflater.context, parent, AppResources.LayoutRes.item_placeholder).apply {
                        (view.findViewById<View>(AppResources.IdRes.placeholder_text) as FLTextIntf).setText(inflater.context.resources.getString(AppResources.StringRes.hidden_item_text))
                    }
                }
                item.isStoryBoard() -> {
                    StoryBoardItemView(inflater.context).apply {
                        sectionViewUsageTracker = usageTracker
                        setViewFlags(itemViewFlags)
                        setStoryBoardListeners(onClickListener, onHorizontalPageChange)
                    }
                }
                // A phone roundup that is the only item of its group gets wrapped in a
                // SimilarItemsView; the recursive call sets isChildItem, so the child cannot be
                // wrapped again, and it gets no autoplay and no hidden state.
                isPhone && group != null && group.items.let { it != null && it.size == 1 } && !isChildItem && item.isRoundUp && !pageIsSingleFavoriteCoverSection -> {
                    val similarItemsView = SimilarItemsView(inflater.context).also {
                        it.sectionViewUsageTracker = usageTracker
                        it.tag = item
                    }
                    val childView = createItemView(inflater, similarItemsView, section, group, item, pageIsSingleFavoriteCoverSection, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                    similarItemsView.setChildView(childView)
                    // The child is bound here because the outer view owns it, while the caller
                    // only deals with the wrapper.
                    childView.bindItem(section, item)
                    similarItemsView
                }
                item.isStatus() -> inflater.inflate(AppResources.LayoutRes.item_status, parent, false) as StatusItemView
                // In the party-of-3 template every video gets a preview view, before any URL is
                // looked at.
                item.isVideo() && group?.template == SectionPageTemplates.partyOf3Template -> {
                    VideoPreviewItemView(inflater.context).apply { view.tag = item }
                }
                // Non-YouTube videos with a customizer URL take the carousel before the H.264
                // check; a video with neither URL falls through to the post branch further down.
                item.isVideo() && item.videoService != "youtube" && item.getCustomizerVideoUrl() != null -> {
                    VideoCarouselItemView(inflater.context)
                }
                item.isVideo() && item.h264URL != null -> {
                    VideoItemView(inflater.context).apply {
                        sectionViewUsageTracker = usageTracker
                        allowAutoPlay = itemAllowsAutoPlay
                        tag = item
                    }
                }
                item.isImage() -> {
                    when {
                        FlipboardManager.instance.isTabletDevice -> {
                            (inflater.inflate(AppResources.LayoutRes.item_image_tablet, parent, false) as ImageItemViewTablet).apply {
                                findViewById<View>(AppResources.IdRes.attribution).tag = item
                            }
                        }
                        else -> {
                            (inflater.inflate(AppResources.LayoutRes.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                                setInverted(itemViewFlags.inverted)
                                setIsFullBleed(ImageItemViewPhone.matchesScreenAspect(item, itemViewFlags.area.getWidth(isVerticalOrientation), itemViewFlags.area.getHeight(isVerticalOrientation)) && mustFullBleed)
                            }
                        }
                    }
                }
                // Sponsored storyboards get a view only on phones with the backup template, tagged
                // with the item they refer to when there is one; otherwise the result is null and
                // the placeholder is used.
                item.isSponsoredStoryboard() -> {
                    when {
                        isPhone && group?.template == SectionPageTemplates.backupTemplate -> {
                            StoryboardItemView(inflater.context).apply {
                                view.tag = when (val innerItem = item.refersTo) {
                                    null -> item
                                    else -> innerItem
                                }
                            }
                        }
                        else -> {
                            null
                        }
                    }
                }
                item.isStoryboardSection() -> {
                    when {
                        isPhone && group?.template == SectionPageTemplates.homeFeedCoverTemplate -> {
                            when {
                                // On the phone home-feed cover template the first item of the
                                // group becomes the hero and the rest become cover items.
                                itemViewFlags.positionInGroup != 0 -> {
                                    StoryboardCoverItemView(inflater.context).apply {
                                        view.tag = item
                                    }
                                }
                                else -> {
                                    StoryboardHeroItemView(inflater.context).apply {
                                        view.tag = item
                                    }
                                }
                            }
                        }
                        else -> {
                            StoryboardItemView(inflater.context).apply {
                                view.tag = item
                            }
                        }
                    }
                }
                // Phone home-feed covers come first, then numbered sections, which show
                // positionInSection as their number; all other cases get a card.
                item.isPost() || item.isVideo() || item.isPromotedAction() -> {
                    when {
                        isPhone && group?.template == SectionPageTemplates.homeFeedCoverTemplate -> {
                            SectionItemView(inflater.context).apply {
                                allowAutoPlay = itemAllowsAutoPlay
                                this.allowShowingSectionActionsButton = allowShowingSectionActionsButton
                                view.tag = item
                            }
                        }
                        section.meta.numbered -> {
                            (inflater.inflate(AppResources.LayoutRes.item_post_enumerated, parent, false) as PostItemEnumeratedView).apply {
                                setNumber(itemViewFlags.positionInSection)
                                view.tag = item
                            }
                        }
                        else -> {
                            // The first item of a community section is the intro and never goes
                            // full bleed.
                            val isCommunityIntro = section.isCommunity && itemViewFlags.positionInSection == 1
                            val mustFullBleedCard = mustFullBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isVerticalOrientation), itemViewFlags.area.getHeight(isVerticalOrientation)) && (!isCommunityIntro)
                            when {
                                isPhone -> {
                                    FeedItemCardView(inflater.context).apply {
                                        allowAutoPlay = itemAllowsAutoPlay
                                        // 12 or more images on a one-item page count as a gallery,
                                        // which blocks forced full bleed.
                                        val hasGallery = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1
                                        // A card may go full bleed only at the top of the page (y
                                        // 0), at full width, outside the community intro, and on
                                        // pages with 1 or at least 3 items, so two-item pages
                                        // never qualify.
                                        setCanFullBleed(itemViewFlags.area.getY(isVerticalOrientation) == 0f && itemViewFlags.area.getWidth(isVerticalOrientation) == 1f && (!isCommunityIntro) && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                                        if (!hasGallery && mustFullBleedCard) {
                                            setMustFullBleed(true)
                                        }
                                        setIsGalleryPost(hasGallery)
                                    }
                                }
                                else -> {
                                    SectionItemCardView(inflater.context).apply {
                                        this.mustFullBleed = mustFullBleedCard
                                        oneUp = itemViewFlags.itemsOnPage == 1
                                    }
                                }
                            }.apply {
                                view.tag = item
                            }
                        }
                    }
                }
                item.isAlbum() -> {
                    when {
                        // An album with no child items gives null and falls back to the
                        // placeholder.
                        item.items.isNullOrEmpty().not() -> {
                            (inflater.inflate(AppResources.LayoutRes.item_album, parent, false) as AlbumItemView).apply {
                                val imageView = this.findViewById<View>(AppResources.IdRes.attribution)
                                imageView.tag = item
                            }
                        }
                        else -> {
                            null
                        }
                    }
                }
                item.isAudio() -> {
                    when {
                        // Wide areas, as worked out in isItemWide, get the wide audio layout.
                        isItemWide -> inflater.inflate(AppResources.LayoutRes.item_audio_wide, parent, false) as AudioView
                        else -> inflater.inflate(AppResources.LayoutRes.item_audio, parent, false) as AudioView
                    }.apply {
                        setFullBleed(mustFullBleed, true)
                        tag = item
                    }
                }
                item.isType("list") -> {
                    inflater.inflate(AppResources.LayoutRes.item_list, parent, false) as ListItemView
                }
                item.isSection() -> {
                    when {
                        isItemWide -> inflater.inflate(AppResources.LayoutRes.item_section_link_wide, parent, false) as SectionLinkItemView
                        else -> inflater.inflate(AppResources.LayoutRes.item_section_link, parent, false) as SectionLinkItemView
                    }.apply {
                        setIsFullBleed(mustFullBleed)
                        view.tag = item
                    }
                }
                item.isSectionCover() -> {
                    val card = inflater.inflate(AppResources.LayoutRes.section_cover, parent, false) as SectionCover
                    card.view.tag = item
                    card
                }
                item.isActivityItem() -> {
                    (inflater.inflate(AppResources.LayoutRes.item_activity, parent, false) as ActivityItemView).apply {
                        // Set on the shared flags before building the child, so the child never
                        // forces full bleed; the referred item must be non-null here or the !!
                        // throws.
                        itemViewFlags.hasOpaqueHeader = true
                        val childView = createItemView(inflater, this, section, group, item.refersTo!!, pageIsSingleFavoriteCoverSection, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                        setChildView(childView)
                        view.tag = item.refersTo
                        // Both the wrapper and the child are tagged with the referred item, so
                        // menus and clicks act on it.
                        childView.view.tag = item.refersTo
                    }
                }
                // Native ads whose ad sub-type is "magazine" skip this branch and continue to the
                // later checks.
                item.isNativeAd() && item.getFlintAd()?.sub_type != "magazine" -> {
                    NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
                }
                item.isMraidAd() -> {
                    // The MRAID view already exists on the item's ad holder and must be non-null;
                    // it is detached from its previous parent first because a view can have only
                    // one parent.
                    val mraidView = item.adHolder?.view!! as MraidAdItemView
                    mraidView.apply {
                        (view.parent as? ViewGroup)?.removeView(view)
                    }
                }
                item.isMraidAdx() -> {
                    val mraidView = item.adHolder?.view!! as DfpMraidAdView
                    mraidView.apply {
                        // Unlike the other MRAID branch, this view is also marked as flipping
                        // before reuse.
                        isFlipping = true
                        (view.parent as? ViewGroup)?.removeView(view)
                    }
                }
                item.isRateMe() -> {
                    inflater.inflate(AppResources.LayoutRes.item_rate_me, parent, false) as RateMeItemView
                }
                item.isVideoAd() -> {
                    (inflater.inflate(AppResources.LayoutRes.item_video_ad, parent, false) as VideoAdItemView).apply {
                        // Video ads blend only when they share the page with other items.
                        if (itemViewFlags.itemsOnPage > 1) {
                            setBlend(true)
                        }
                    }
                }
                item.type == "follow_discovery" -> {
                    when {
                        // Magazine feeds get the topic magazine carousel; every other
                        // follow-discovery item gets the list.
                        item.feedType == "magazine" -> {
                            TopicMagazineCarouselView(inflater.context).apply {
                                sectionViewUsageTracker = usageTracker
                            }
                        }
                        else -> {
                            (inflater.inflate(AppResources.LayoutRes.follow_discovery_list, parent, false) as FollowDiscoveryListView).apply {
                                sectionViewUsageTracker = usageTracker
                            }
                        }
                    }
                }
                else -> null
            }
            // The background resource is chosen from the inverted flag that createPage derived
            // from the all-image page on tablets.
            return itemView?.also {
                if (itemViewFlags.inverted) {
                    it.view.setBackgroundResource(AppResources.DrawableResIds.item_background_inverted)
                } else {
                    it.view.setBackgroundResource(AppResources.DrawableResIds.item_background)
                }
            } ?: LayoutSectionItemView(inflater.context, parent, AppResources.LayoutRes.item_placeholder) // For item type that is not handled in above cases
        }
    }
}
