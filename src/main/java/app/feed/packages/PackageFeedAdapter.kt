/*
 * Turns a section's stream of feed entries into one flat list of typed rows for a RecyclerView,
 * and keeps the adapter notified of every change to that list. Callers push entries through
 * addFeedItem, which may hold them back (the first three for a carousel cover, or a magazine cover
 * until the next entry) before addItem adds first-row headers and hands off to addItemsToList,
 * createPackageItem and addDisplayItem. flushPending drains whatever is still held and appends the
 * actions footer. placeAd uses findAdInsertIndex to walk the rows after the last ad until the
 * pacing count is met, and getBrandSafetyRange marks rows expanded, which findAdInsertIndex then
 * checks. The inner decoration reads the same list to size and paint the gaps, so the list must
 * only change together with the matching notify call.
 */
package app.feed.packages

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.*
import app.button.ButtonLinkHelper
import app.util.getThemeColor
import flipboard.gui.FloaterManager
import flipboard.gui.board.AdTracker
import flipboard.gui.board.destroyAdWebView
import flipboard.gui.board.isBrandSafetySupportedAdType
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.ActivityItem
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SectionSpacePresenter
import flipboard.util.FlipLog
import flipboard.util.isPremium
import flipboard.util.CrashReporter
import flipboard.service.isUserAccountValid

/**
 * All constructor values are fixed for the adapter's lifetime. hasCoverFirst turns on the
 * three-item carousel cover path and suppresses section covers and feed headers. frameWidth and
 * frameHeight are handed to image and media rows, and frameHeight also bounds native ad height.
 */
class PackageFeedAdapter(
        private val context: Context,
        private val layoutManager: LinearLayoutManager,
        private val adManager: AdManager,
        private val section: Section,
        private val parentSection: Section?,
        private val sectionLinks: List<ValidSectionLink>?,
        private val parcelHolder: SectionSpacePresenter.ParcelHolder?,
        private val actionHandler: ActionHandler,
        private val adEventHandler: AdEventHandler,
        private val feedConfig: NglFeedConfig?,
        private val hasCoverFirst: Boolean,
        private val frameWidth: Int,
        private val frameHeight: Int
) : RecyclerView.Adapter<FeedItemViewHolder>() {

    /**
     * Holds a magazine cover until the next entry arrives, so it can be compared with that entry
     * before being added; reset and flushPending clear it.
     */
    private var pendingSectionCover: SectionCoverItem<FeedItem>? = null
    /**
     * True when the held cover's legacy mainItem id equals the id of the entry that followed it;
     * read only when a SectionCoverHeaderItem is built.
     */
    private var isMainItemMatch = false
    val itemDecoration = PackageItemDecoration()
    /**
     * The single backing list: every index in it is an adapter position, and the decoration and
     * getItemViewType read it directly.
     */
    private val items = mutableListOf<PackageItem>()
    /**
     * Buffers at most three entries while hasCoverFirst is still deciding between one carousel row
     * and individual rows.
     */
    private val pendingItems = mutableListOf<ValidItem<FeedItem>>()
    /**
     * Stays true until that carousel decision is made; reset sets it back to true.
     */
    private var isInitialBatchPending = true
    /**
     * List index of the first non-cover, non-franchise row, or -1 until one is added; it is the
     * origin for numbering the first ten rows.
     */
    private var firstGroupIndex = -1
    val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.package_item_spacing)

    /**
     * Appends the footer for today sections, or for shareable non-premium sections without a cover
     * first. The index is captured before insertion so the notification points at the new tail.
     */
    private fun addActionsItem() {
        val index = items.size
        if (section.isDynamicToday || (!hasCoverFirst && !section.isPremium() && section.meta.canShare)) {
            addDisplayItem(FeedActionsItem())
            notifyItemInserted(index)
            if (logger.isEnabled) logger.d("[${section.displayTitle}] + $index (PackageActions)")
        }
    }

    /**
     * Wraps addItemsToList with first-row handling. When the list is empty it may add a sponsor
     * header, then either a cover (real or synthetic) or a feed header, and it notifies one range
     * covering everything added. Example: empty list, top-level magazine, first entry not a cover,
     * sponsor name present: sponsor header + synthetic cover + the entry, so added = 3 and
     * positions 0..2 are notified.
     */
    private fun addItem(item: ValidItem<FeedItem>) {
        val index = items.size
        var added = 0
        if (index == 0) {
            added += addSponsorHeader(section)
        }

        val feedConfig = this@PackageFeedAdapter.feedConfig
        // A cover is needed at index 0 either because a feed config supplies header overrides, or
        // because a magazine's first entry is not itself a cover.
        val shouldAddCover = index == 0 && feedConfig != null
        val shouldOverrideCover = index == 0 && section.isMagazine && item !is SectionCoverItem

        // Covers are only built for top-level feeds; child feeds with a parentSection fall through
        // to the feed-header path.
        if (parentSection == null && (shouldAddCover || shouldOverrideCover)) {
            // Each header override is null when the config or field is absent, and each null falls
            // back to the item's or the section's own value below.
            val headerImage = feedConfig?.headerImageURL?.let { ValidImage.create(largeURL = it) }
            val headerSectionLink = feedConfig?.headerAuthorRemoteId?.let { ValidSectionLink(it) }
            val headerAuthorImage = feedConfig?.headerAuthorAvatarURL?.let { ValidImage.create(smallURL = it) }

            // A real cover is copied with only the overridden fields replaced, so its other data
            // is kept.
            if (item is SectionCoverItem) {
                val coverItem = item.copy(
                    image = headerImage ?: item.image,
                    description = feedConfig?.headerDescription ?: item.description,
                    author = item.author.copy(
                        displayName = feedConfig?.headerAuthorName ?: item.authorDisplayName,
                        link = headerSectionLink ?: item.authorSectionLink,
                        image = headerAuthorImage ?: item.authorImage
                    )
                )
                added += addItemsToList(items, coverItem)
            } else {
                val headerAuthorName = feedConfig?.headerAuthorName ?: section.authorName
                // Builds a bare legacy FeedItem so the synthetic cover still carries a legacyItem
                // like any other row.
                val fauxLegacyItem = FeedItem().apply {
                    type = "synthetic-section-cover"
                    authorDisplayName = headerAuthorName
                }
                // The cover is assembled from section data: the title falls back to an empty
                // string, the description comes from the config or the section's TOC ref, and the
                // author link is built from userId when the config gives none.
                val coverItem = SectionCoverItem(
                        ItemCore("synthetic-section-cover", fauxLegacyItem, null, false, null, null, "default", null, null, null),
                        section.remoteId,
                        section.displayTitle ?: "",
                        headerImage,
                        null,
                        feedConfig?.headerDescription ?: section.sectionTocRef.description,
                        AuthorCore(
                                headerAuthorName,
                                headerSectionLink ?: section.userId?.let { ValidSectionLink("flipboard/user%2F$it") },
                                headerAuthorImage ?: section.meta.authorImage?.let { it.toValidImage() },
                                section.meta.authorUsername
                        )
                )
                // The synthetic cover goes first and the real entry after it; both are counted in
                // added for the single range notification.
                added += addItemsToList(items, coverItem)
                added += addItemsToList(items, item)
            }
        } else {
            // A feed header is only added to an empty list without a cover first. parentSection
            // takes precedence, so a child feed shows its parent's header.
            if (index == 0 && !hasCoverFirst) {
                added += addFeedHeader(parentSection ?: section)
            }
            added += addItemsToList(items, item)
        }

        // One range notification for all rows added: positions index until index + added.
        if (added > 0) notifyItemRangeInserted(index, added)
    }

    /**
     * Keeps the rule that two consecutive full-span rows are separated by a DividerItem. Example:
     * the last row is a full-span ad and a full-span item is added, giving [ad, Divider, item];
     * rows that are not full-span never get a divider here.
     */
    private fun addDisplayItem(item: PackageItem) {
        if (item.isFullSpan()) {
            val lastItem = items.lastOrNull()
            if (lastItem != null && lastItem.isFullSpan()) {
                items.add(DividerItem())
            }
        }

        items.add(item)
    }

    /**
     * Maps an ad holder to a row type by priority, and the first matching test wins, so the order
     * of the checks decides the type. Invalid or no-ad holders, and valid ads that match no test,
     * end as NoAdItem, whose holder is a GONE view.
     */
    private fun createAdItem(adHolder: FLAdManager.AdHolder): BaseAdPackageItem<FLAdManager.AdHolder> {
        val ad = adHolder.ad
        val contentItem = ad.item
        val prefetchViewHolder = adHolder.viewHolder
        if (contentItem != null && ad.isValid && !ad.isNoAd) {
            // Because && binds tighter than ||, this reads as (VAST and VAST enabled) or (DFP
            // video and DFP video enabled), and both cases also need a prefetched view holder.
            if (prefetchViewHolder != null && (contentItem.isVast() && AdManager.isVastEnabled() || ad.isDfpVideoAd && AdManager.isDfpVideoEnabled())) {
                return AdShadowItem(adHolder)
            }

            // MRAID rows need an already created ad view; without one the ad falls through to the
            // later tests.
            if ((ad.is300x250Mraid || ad.is300x600Mraid || contentItem.isMraidFullBleed()) && adHolder.view != null) {
                return AdPackageItem(adHolder)
            }

            // A native ad becomes AdFeedItem only when it carries a DFP unified native object;
            // otherwise it may still match the constructed-native test below.
            if (contentItem.isNativeAd() && contentItem.dfpUnifiedNativeAd != null) {
                return AdFeedItem(adHolder)
            }

            if (contentItem.isSponsoredStoryboard()) {
                return SponsoredStoryboardAdItem(adHolder)
            }

            // Constructed native rows exclude the magazine sub type, which then falls through to
            // the VAST test or to no-ad.
            if (contentItem.isNativeAd() && ad.sub_type != "magazine") {
                return ConstructedNativeAdItem(adHolder)
            }

            if (contentItem.isVast()) {
                return PersistentVideoAdItem(adHolder)
            }

            if (logger.isEnabled) logger.d("[${section.displayTitle}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${contentItem.type} | content item type: ${contentItem.refersTo?.type})")
            // Rewrites the ad's type in place, so any code reading this Ad afterwards sees it as
            // no-ad.
            ad.ad_type = "no-ad"
        } else if (logger.isEnabled) logger.d("[${section.displayTitle}] ad is 'no-ad' or invalid")

        return NoAdItem(adHolder)
    }

    /**
     * Returns null to drop section covers when a cover comes first (outside today) or in child
     * feeds. Otherwise it dispatches on refersTo, unwrapping activity items, in this order: cover,
     * caption (only outside franchises), section link, status, image, video with short rendering,
     * other media. Any other type is reported and dropped.
     */
    private fun createPackageItem(size: ValidItem.Size, item: ValidItem<FeedItem>, franchise: FranchiseItem<FeedItem>? = null, position: Int? = null): PackageItem? {
        if ((hasCoverFirst && !section.isDynamicToday || parentSection != null) && item is SectionCoverItem) {
            return null
        }

        val isInFranchise = franchise != null
        val refersTo = if (item is ActivityItem) item.refersTo else item
        // Videos render as VideoPackageItem instead of MediaPackageItem when the section is a
        // video list or premium, or when the franchise or the item itself is premium.
        val doShortRendering = section.isVideoList || section.isPremium() ||
                (franchise != null && franchise.isPremium()) || item.legacyItem.isPremium()
        val captionItem = refersTo.captionItem

        if (refersTo is SectionCoverItem) {
            // Today sections get SectionHeaderItem, bundles or config-driven feeds get
            // FeedHeaderPackageItem, and everything else gets SectionCoverHeaderItem with the
            // main-item match flag.
            return if (section.isDynamicToday) {
                SectionHeaderItem(refersTo)
            } else if (section.isBundle || feedConfig != null) {
                // True only for bundles whose user account is not valid; it is passed as
                // showsTitle, and showsDescription takes hideHeaderBrackets, defaulting to false.
                val showChevron = section.isBundle && !(FlipboardManager.instance.user.isUserAccountValid)
                FeedHeaderPackageItem(refersTo, showsTitle = showChevron, showsDescription = feedConfig?.hideHeaderBrackets ?: false)
            } else {
                SectionCoverHeaderItem(refersTo, isMainItemMatch)
            }
        } else if (!isInFranchise && captionItem != null) {
            return StatusPackageItem(captionItem, refersTo, size, position, isInFranchise)
        } else if (refersTo is SectionLinkItem) {
            // Storyboard rendering needs a size other than Small or Medium; smaller slots fall
            // back to a plain section link entry.
            val isStoryboard = refersTo.isStoryboardSection && size != ValidItem.Size.Small && size != ValidItem.Size.Medium
            return if (isStoryboard) {
                StoryboardItem(refersTo, isInFranchise)
            } else {
                SectionLinkEntry(refersTo, isInFranchise)
            }
        } else if (refersTo is StatusItem) {
            // The status's own style wins, and the franchise style is the fallback; only the value
            // "intro" selects IntroItem.
            val style = refersTo.style ?: franchise?.style
            return if (style == "intro") {
                IntroItem(refersTo)
            } else {
                StatusPackageItem(refersTo, null, size, position, isInFranchise)
            }
        } else if (refersTo is ImageItem) {
            return ImageContentItem(refersTo, size, isInFranchise, frameWidth, frameHeight)
        } else if (doShortRendering && refersTo is VideoItem) {
            return VideoPackageItem(refersTo, size, isInFranchise)
        } else if (refersTo is AudioItem || refersTo is VideoItem || refersTo is AlbumItem || refersTo is PostItem) {
            return MediaPackageItem(refersTo, size, position, isInFranchise, frameWidth, frameHeight)
        }

        // Reports the unsupported type and returns null, so the caller adds nothing for this
        // entry.
        CrashReporter.reportException(IllegalArgumentException("Couldn't create package item for item of type ${refersTo.javaClass}"))
        return null
    }

    /**
     * Scans the rows from the last placed ad (or from lastShownItemIndex for brand-safety pacing),
     * adding up content counts. At each Expandable row where the count has reached the pacing, it
     * proposes the next index unless that would split a group, lands on a row already seen, or
     * fails the brand-safety check; otherwise it returns -1. Example: start 4, pacing 3, rows 4..7
     * each Expandable with one content item, last shown 5: at 6 the count is 3, and 7 > 5, so it
     * returns 7.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null, isBrandSafetyAd: Boolean = false): Int {
        // Only used to tag log messages as placing an ad or requesting one.
        val prefix = if (ad != null) "Placing Ad" else "Requesting Ad"
        val lastPlacedAdIndex = if (isBrandSafetyAd) lastShownItemIndex else adManager.lastPlacedAdIndex
        val adPacing = if (isBrandSafetyAd) AdTracker.getNGLAdPrep() else adManager.getAdPacing(section.remoteId)
        var itemCount = 0
        items.forEachIndexed { index, item ->
            if (index < lastPlacedAdIndex) return@forEachIndexed
            itemCount += item.contentItemCount()
            if (item is Expandable) {
                if (itemCount < adPacing) {
                    if (logger.isEnabled) logger.d("[${section.displayTitle}] [$prefix] found ad safe item at $index, current count: $itemCount")
                } else {
                    val nextIndex = index + 1
                    val nextItem = items.getOrNull(nextIndex)
                    // When both this row and the next are inside a group, an ad at nextIndex would
                    // sit inside it, so the scan moves on.
                    if (item is GroupMember && item.isInGroup && nextItem is GroupMember && nextItem.isInGroup) {
                        if (logger.isEnabled) logger.d("[${section.displayTitle}] [$prefix] found ad safe item at $index, cannot place ad at $nextIndex because it's inside a group")
                    } else if (nextIndex <= lastShownItemIndex) {
                        if (logger.isEnabled) logger.d("[${section.displayTitle}] [$prefix] found ad safe item at $index, cannot place ad at $nextIndex because user has seen up to $lastShownItemIndex")
                    } else if (!AdTracker.isBrandSafetyEnabled() || ad == null || !ad.isBrandSafetySupportedAdType() || item.isExpanded) {
                        if (logger.isEnabled) logger.d("[${section.displayTitle}] [$prefix] found ad safe item at $index, current count: $itemCount (now eligible to place ad at $nextIndex)")
                        return index + 1
                    } else {
                        if (logger.isEnabled) logger.d("[${section.displayTitle}] [$prefix] found ad safe item at $index, cannot place ad at $nextIndex because it is outside of ad insertion range")
                    }
                }
            }
        }
        return -1
    }

    /**
     * Adds the rows for one entry and returns how many were added. A franchise outside today adds
     * an optional group header, each unmuted child and an optional see-more. A franchise in today
     * collapses into one carousel or single row of its section links. Any other entry becomes at
     * most one row, possibly numbered.
     */
    private fun addItemsToList(list: MutableList<PackageItem>, packageItem: ValidItem<FeedItem>): Int {
        if (packageItem is FranchiseItem<*>) {
            if (!section.isDynamicToday) {
                packageItem as FranchiseItem<FeedItem>
                var added = 0
                if (!packageItem.title.isNullOrBlank()) {
                    if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${list.size} (GroupHeader: ${packageItem.title})")
                    added += 1
                    // A group header is only added when the franchise title is non-blank.
                    list.add(GroupHeaderItem(packageItem, ButtonLinkHelper.hasButtonForFranchise(packageItem.legacyItem)))
                }

                // itemIndex counts every child, muted ones included, while nextPosition advances
                // only when a row is actually added.
                var itemIndex = 0
                var nextPosition = 1
                val hasPositions = packageItem.numbered
                packageItem.items.forEach { item ->
                    if (!section.isMuted(item.legacyItem)) {
                        // Size precedence: the child's own size, then the franchise size, then
                        // Large for the first child and Small for the rest. Example: no sizes set
                        // and the first child muted, so the second child (itemIndex 1) is Small.
                        val size = item.displaySize ?: packageItem.displaySize ?: if (itemIndex == 0) ValidItem.Size.Large else ValidItem.Size.Small
                        // numbering only counts the entries that are actually shown
                        val position = if (hasPositions) nextPosition else null
                        val nextPackageItem = createPackageItem(size, item, packageItem, position)
                        nextPackageItem?.let {
                            if (logger.isEnabled) {
                                val itemTypeName = if (nextPackageItem is ItemPackageItem<*>) ": ${nextPackageItem.item.type}" else ""
                                logger.d("[${section.displayTitle}] + ${list.size} (${nextPackageItem.javaClass.simpleName}$itemTypeName)")
                            }
                            addDisplayItem(it)
                            added += 1
                            nextPosition += 1
                        }
                    }

                    itemIndex += 1
                }

                // A see-more row closes the group only when the franchise links to a section.
                if (packageItem.sectionLink != null) {
                    list.add(SeeMoreItem(packageItem))
                    added++
                }

                return added
            } else {
                // The layout hint comes from the legacy item's franchise customizations; only
                // "carousel" is checked below.
                val itemRenderHints = packageItem.core.legacyItem.customizer?.customizations?.franchise
                val itemLayout = itemRenderHints?.preferredLayoutStyle

                packageItem as FranchiseItem<FeedItem>
                val sectionLinkItems = mutableListOf<SectionLinkItem<FeedItem>>()
                packageItem.items.forEach { item ->
                    when (item) {
                        is SectionLinkItem<*> -> sectionLinkItems.add(item as SectionLinkItem<FeedItem>)
                    }
                }

                // Non-section-link children are ignored here. No links adds nothing, more than one
                // link or a carousel hint gives a carousel, and exactly one link gives a single
                // row.
                if (sectionLinkItems.isEmpty()) {
                    return 0
                } else if (sectionLinkItems.size > 1 || itemLayout == "carousel") {
                    list.add(FranchiseCarouselItem(packageItem, sectionLinkItems))
                } else {
                    list.add(FranchiseSingleItem(packageItem, sectionLinkItems.single()))
                }
                return 1
            }
        } else {
            // Set once, at the first non-cover row, so sponsor headers and covers before it are
            // not numbered.
            if (firstGroupIndex == -1 && packageItem !is SectionCoverItem) {
                firstGroupIndex = list.size
            }

            // With numberFirst10Items, the ten list slots starting at firstGroupIndex are Large
            // and numbered list.size + 1 - firstGroupIndex, and later rows are Small. Example:
            // firstGroupIndex 2 gives position 1 at size 2 and position 10 at size 11; at size 12
            // the row is Small with no number.
            val isInFirstTenGroup = feedConfig?.numberFirst10Items == true && firstGroupIndex != -1 && list.size < firstGroupIndex + 10
            val position = if (feedConfig?.numberFirst10Items == true && isInFirstTenGroup) list.size + 1 - firstGroupIndex else null
            val itemSize = when {
                feedConfig?.numberFirst10Items == true -> {
                    if (isInFirstTenGroup) ValidItem.Size.Large else ValidItem.Size.Small
                }
                else -> packageItem.displaySize ?: ValidItem.Size.Undefined
            }

            // A null result from createPackageItem falls through to return 0.
            createPackageItem(itemSize, packageItem, position = position)?.let {
                if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${list.size} (${it.javaClass.simpleName}${if (it is ItemPackageItem<*>) ": ${it.item.type}" else ""})")
                addDisplayItem(it)
                return 1
            }
        }

        return 0
    }

    /**
     * Picks the first matching header kind (profile sidebar, then topic, then community) and
     * returns the count added; callers do the notifying.
     */
    private fun addFeedHeader(section: Section): Int {
        return when {
            section.hasProfileSidebar -> {
                if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${items.size} (ProfileFeedHeader)")
                addDisplayItem(ProfileHeaderItem())
                1
            }
            section.isTopic -> {
                if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${items.size} (TopicFeedHeader)")
                addDisplayItem(TopicHeaderItem(parentSection, sectionLinks))
                1
            }
            section.isCommunity -> {
                if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${items.size} (CommunityFeedHeader)")
                addDisplayItem(CommunityHeaderItem())
                1
            }
            else -> 0
        }
    }

    /**
     * Adds a sponsor header only when the sponsored author has a non-blank display name, and
     * returns 1 or 0 for the caller's notification.
     */
    private fun addSponsorHeader(section: Section): Int {
        val sponsorHeaderInfo = section.meta.sponsoredAuthor
        val sponsorDisplayName = sponsorHeaderInfo?.authorDisplayName

        return if (!sponsorDisplayName.isNullOrBlank()) {
            if (logger.isEnabled) logger.d("[${section.displayTitle}] + ${items.size} (SponsorHeader)")
            addDisplayItem(SponsorHeaderItem(sponsorDisplayName, sponsorHeaderInfo?.authorImage?.let { it.toValidImage() }))
            1

        } else {
            0
        }
    }

    /**
     * Clears every list and all pending state so the next addFeedItem is treated as the first
     * entry again. A full data-set change is sent because every position has become invalid.
     */
    fun reset() {
        items.clear()
        pendingItems.clear()
        isInitialBatchPending = true
        pendingSectionCover = null
        isMainItemMatch = false
        firstGroupIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Returns the first row whose own item, any item of a multi-item source, or an ad's content
     * item has the given id, or -1 when there is none.
     */
    fun indexOfItemById(itemId: String): Int {
        items.forEachIndexed { index, item ->
            if (item is ItemPackageItem<*> && item.item.id == itemId) {
                return index
            }
            if (item is PackageItemsSource && item.items.any { it.id == itemId }) {
                return index
            }
            if (item is BaseAdPackageItem<*> && item.adHolder.ad.item?.id == itemId) {
                return index
            }
        }

        return -1
    }

    /**
     * Starts one row before the next ad insert index and walks forward. For each ExpandableItem it
     * finds the next ExpandableItem and, unless both are grouped, counts it, marks it expanded and
     * collects brand-safety tags, keywords and adjacent topics from both. It returns the keys as
     * soon as the count reaches the insertion range, or null if the list ends first. The expanded
     * flag is what findAdInsertIndex later accepts for brand-safety ads.
     */
    fun getBrandSafetyRange(lastShownItemIndex: Int, isBrandSafetyAd: Boolean): BrandSafetyTargetingKeys? {
        var count = 0
        val tags = mutableSetOf<String>()
        val keywords = mutableSetOf<String>()
        val adjacentTopics = mutableSetOf<String>()
        val adInsertRange = AdTracker.getNGLInsertionRange()
        val adRangeStartIndex = findAdInsertIndex(lastShownItemIndex, isBrandSafetyAd = isBrandSafetyAd)
        if (logger.isEnabled) logger.d(" >>> Brand Safety: Next Ad insert index starts at $adRangeStartIndex")
        // The clamp also maps a -1 result from findAdInsertIndex to 0, so with no insert index the
        // scan starts at the first row.
        for (index in (adRangeStartIndex - 1).coerceAtLeast(0) until items.size) {
            val startItem = items[index]
            if (startItem is ExpandableItem) {
                var endIndex = index
                var endItem: PackageItem?
                do {
                    endIndex++
                    endItem = items.getOrNull(endIndex)
                } while (endItem != null && endItem !is ExpandableItem)

                if (!(startItem is GroupMember && startItem.isInGroup && endItem is GroupMember && endItem.isInGroup)) {
                    count++
                    startItem.isExpanded = true
                    startItem.doForEachContentItem(3) { item ->
                        tags.addAll(item.legacyItem.getBrandSafetyTags())
                        keywords.addAll(item.legacyItem.getBrandSafetyKeywords())
                        adjacentTopics.addAll(item.legacyItem.getBrandSafetyAdjacentTopics())
                        if (logger.isEnabled) logger.d(" >>> Brand Safety item at $index: [${item.legacyItem.strippedTitle}], tags ${item.legacyItem.getBrandSafetyTags()}, keywords ${item.legacyItem.getBrandSafetyKeywords()}, adjacent topics ${item.legacyItem.getBrandSafetyAdjacentTopics()}")
                    }

                    endItem?.doForEachContentItem(3) { item ->
                        tags.addAll(item.legacyItem.getBrandSafetyTags())
                        keywords.addAll(item.legacyItem.getBrandSafetyKeywords())
                        adjacentTopics.addAll(item.legacyItem.getBrandSafetyAdjacentTopics())
                        if (count == adInsertRange) {
                            if (logger.isEnabled) logger.d(" >>> Brand Safety item at ${index + 1}: [${item.legacyItem.strippedTitle}], tags ${item.legacyItem.getBrandSafetyTags()}, keywords ${item.legacyItem.getBrandSafetyKeywords()}, adjacent topics ${item.legacyItem.getBrandSafetyAdjacentTopics()}")
                        }
                    }
                }
            }

            // Checked after every row, expandable or not, so the scan stops right at the row that
            // reached the range.
            if (count >= adInsertRange) {
                if (logger.isEnabled) logger.d(" >>> Brand Safety: Next Ad insert index ends at ${index + 1}")
                return BrandSafetyTargetingKeys(tags, keywords, adjacentTopics)
            }
        }

        return null
    }

    /**
     * Returns the content item of the first completely visible row that holds content, or null.
     * Layout positions are clamped, so NO_POSITION (-1) becomes 0.
     */
    fun getTopVisibleItem(): ValidItem<FeedItem>? {
        val itemCount = items.size

        if (itemCount > 0) {
            val startIndex = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            val endIndex = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)

            items.subList(startIndex, endIndex + 1).forEach {
                when (it) {
                    is ItemPackageItem<*> -> return it.item
                    is PackageItemsSource -> return it.items.first()
                    else -> {}
                }
            }
        }

        return null
    }

    /**
     * Widens the visible range by prefetchItemCount on each side, clamped to the list. The result
     * is a subList view backed by items, not a copy.
     */
    fun getVisibleItems(prefetchItemCount: Int = 0): List<PackageItem> {
        val itemCount = items.size

        if (itemCount == 0) {
            return emptyList()
        }

        val startIndex = (layoutManager.findFirstVisibleItemPosition() - prefetchItemCount).coerceIn(0, itemCount - 1)
        val endIndex = (layoutManager.findLastVisibleItemPosition() + prefetchItemCount).coerceIn(0, itemCount - 1)
        return items.subList(startIndex, endIndex + 1)
    }

    /**
     * A snapshot copy, so callers can iterate it while the adapter changes its own list.
     */
    val packageItems: List<PackageItem>
        get() = items.toList()

    /**
     * Entry point for new entries; muted entries are dropped. With a cover first, up to three
     * entries are buffered: three entries in a row that CarouselCoverItem supports become one
     * carousel row, and the first unsupported one sends the whole buffer through addItem one by
     * one. Example: A and B supported, C not, so A, B and C are added individually.
     */
    fun addFeedItem(item: ValidItem<FeedItem>) {
        if (section.isMuted(item.legacyItem)) return

        if (hasCoverFirst && !section.isDynamicToday && item is SectionCoverItem) return

        // Once the decision is made, or the buffer is full, later entries skip this branch.
        if (hasCoverFirst && isInitialBatchPending && pendingItems.size < 3) {
            pendingItems.add(item)

            if (CarouselCoverItem.isSupportedItem(item)) {
                if (pendingItems.size == 3) {
                    val index = items.size
                    addDisplayItem(CarouselCoverItem(pendingItems.toList()))
                    notifyItemInserted(index)
                    isInitialBatchPending = false
                    pendingItems.clear()
                }
            } else {
                pendingItems.forEach { addItem(it) }
                pendingItems.clear()
                isInitialBatchPending = false
            }

            return
        } else if (section.isMagazine && item is SectionCoverItem) {
            pendingSectionCover = item
            return
        } else {
            // The held cover is added right before the entry that follows it, and that entry
            // decides isMainItemMatch.
            pendingSectionCover?.let {
                isMainItemMatch = it.legacyItem.mainItem?.id == item.id
                addItem(it)
            }
            pendingSectionCover = null
            addItem(item)
        }
    }

    /**
     * Adds any held cover and buffered entries, then, if the list is still empty and no cover
     * comes first, adds the feed header so an empty feed still shows it, and finally appends the
     * actions footer.
     */
    fun flushPending() {
        pendingSectionCover?.let { addItem(it) }
        pendingSectionCover = null
        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { addItem(it) }
            pendingItems.clear()
        }
        if (items.isEmpty() && !hasCoverFirst && addFeedHeader(parentSection ?: section) > 0) notifyItemInserted(0)
        addActionsItem()
    }

    /**
     * Replaces each content row whose legacy item equals prevItem, or is now muted, with a
     * HiddenItem that wraps it. The replacement happens in place, so indices stay stable and a
     * change notification is enough.
     */
    fun updateItemStatus(messageResId: Int, prevItem: FeedItem? = null) {
        items.forEachIndexed { index, packageItem ->
            if (packageItem is ItemPackageItem<*>) {
                val legacyItem = packageItem.item.legacyItem
                if (legacyItem == prevItem || section.isMuted(legacyItem)) {
                    items[index] = HiddenItem(packageItem, messageResId)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Only special-view sections restore rows. Any HiddenItem whose item is no longer muted is
     * unwrapped, including rows that were hidden through prevItem.
     */
    fun restoreHiddenItems() {
        if (!section.isSpecialView) return

        items.forEachIndexed { index, packageItem ->
            if (packageItem is HiddenItem && !section.isMuted(packageItem.originalItem.item.legacyItem)) {
                items[index] = packageItem.originalItem
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Binding any of the last six positions asks for a refresh, and it does so on every such bind.
     * Example: with 20 rows, positions 14..19 trigger it, since 14 + 5 >= 19.
     */
    override fun onBindViewHolder(holder: FeedItemViewHolder, position: Int) {
        holder.bind(items[position], section)
        if (position + 5 >= items.size - 1) {
            actionHandler.onRefreshSection()
        }
    }

    /**
     * viewType is the ViewType ordinal from getItemViewType. Families of types share one factory
     * that receives the enum, and native ads are capped at frameHeight minus itemSpacing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
        val maxAdHeight = (frameHeight - itemSpacing)
        return when (ViewType.values()[viewType]) {
            DIVIDER -> DividerViewHolder(parent)
            HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            FEED_HEADER_MAGAZINE -> MagazineCoverViewHolder(parent, actionHandler)
            FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, parcelHolder, actionHandler)
            FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            FEED_HEADER_TODAY -> TodayTabHeaderViewHolder(parent)
            FEED_ACTIONS -> ActionFooterViewHolder(parent, actionHandler)
            FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            FRANCHISE_SINGLE -> GatewayItemViewHolder(parent, actionHandler)
            GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ITEM_HOME_CAROUSEL_COVER -> CarouselCoverViewHolder(parent, section, actionHandler)
            ITEM_INTRO -> IntroViewHolder(parent, actionHandler)
            ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
            ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ITEM_POST_SMALL, ITEM_POST_MEDIUM, ITEM_POST_LARGE, ITEM_POST_FULL_PAGE -> {
                GenericItemViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            }
            ITEM_STATUS_SMALL, ITEM_STATUS_MEDIUM, ITEM_STATUS_SECTION -> {
                StatusViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            }
            ITEM_VIDEO_SMALL, ITEM_VIDEO_MEDIUM -> {
                VideoItemViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            }
            ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE -> {
                ImageItemViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            }
            AD_MRAID -> AdContainerViewHolder.createAdContainer(parent, adManager)
            AD_MRAID_FULL_PAGE -> AdContainerViewHolder.createAdContainer(parent, adManager, true)
            AD_VAST -> PersistentVideoAdViewHolder.create(parent, adManager, section)
            AD_CONSTRUCTED_NATIVE -> NativeAdViewHolder.create(parent, adEventHandler, false, maxAdHeight)
            AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, adEventHandler, true, maxAdHeight)
            AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            AD_SHADOW -> AdShadowViewHolder(parent)
            AD_NO_AD -> {
                // No-ad rows get an empty GONE view with a no-op bind, so the position exists but
                // shows nothing.
                object : FeedItemViewHolder(View(parent.context).apply { visibility = View.GONE }) {
                    override fun bind(packageItem: PackageItem, section: Section) {}
                }
            }
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type int is the enum ordinal, so onCreateViewHolder and isSpacedType must index
     * values() with the same enum.
     */
    override fun getItemViewType(position: Int): Int = items[position].getViewType().ordinal

    /**
     * Works from the highest index down, so each removal leaves the lower indices valid. For each
     * index in range it removes a following divider only when the previous row is not a divider,
     * then the row, then a preceding divider. Example: [A, D, X, D, B] removing 2 leaves [A, D,
     * B]; [A, X, D, B] removing 1 leaves [A, B].
     */
    fun removeIndices(indices: Set<Int>) {
        // reversed order for adapter notification indices
        indices.sortedDescending().forEach {
            if (it < items.size) {
                val divider = items.getOrNull(it - 1)
                val nextDivider = items.getOrNull(it + 1)
                if (divider != null && divider !is DividerItem && nextDivider is DividerItem) {
                    items.removeAt(it + 1)
                    if (logger.isEnabled) logger.d("[${section.displayTitle}] - ${it + 1} (removing DividerItem)")
                    notifyItemRemoved(it + 1)
                }

                val removedItem = items.removeAt(it)
                if (logger.isEnabled) logger.d("[${section.displayTitle}] - $it (removing ${removedItem.javaClass.simpleName})")
                notifyItemRemoved(it)

                if (divider != null && divider is DividerItem) {
                    items.removeAt(it - 1)
                    if (logger.isEnabled) logger.d("[${section.displayTitle}] - ${it - 1} (removing DividerItem)")
                    notifyItemRemoved(it - 1)
                }
            }
        }
    }

    /**
     * Places an ad only if lastPlacedAdIndex + min_items_before_shown <= items.size. It then finds
     * an index and inserts an optional leading divider, the ad, an optional companion and an
     * optional closing divider, notifying each one. Finally it destroys and removes the rows named
     * by getWebViewAdKeys. Example: previous 10, minimum 5, size 14 gives 15 > 14, so nothing is
     * placed.
     */
    fun placeAd(adHolder: FLAdManager.AdHolder, nextAdIndex: Int, latestVisibleItem: Int, floatingViewCoordinator: FloaterManager, notifyBrandSafetyAdDropped: () -> Unit) {
        // index calculations should be done before placing the item in this list
        val previousAdIndex = adManager.lastPlacedAdIndex
        val minFeedItemsBeforePlacement = adHolder.ad.min_items_before_shown
        val lastIndexForPlacementRule = items.size
        val ad = adHolder.ad

        if (logger.isEnabled) logger.d("[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $previousAdIndex, lastShownItemIndex = $latestVisibleItem, minItemsBeforeShown = $minFeedItemsBeforePlacement, size = $lastIndexForPlacementRule)")
        if (previousAdIndex + minFeedItemsBeforePlacement > lastIndexForPlacementRule) {
            if (logger.isEnabled) logger.d("[${section.displayTitle}] not enough items in feed to place ad")
        } else {
            val index = findAdInsertIndex(latestVisibleItem, ad)
            if (index == -1) {
                // A -1 result only triggers the dropped-ad callback when brand safety is on and
                // the ad type supports it.
                if (AdTracker.isBrandSafetyEnabled()) {
                    if (ad.isBrandSafetySupportedAdType()) {
                        if (logger.isEnabled) logger.d("Brand Safety ad can't not be placed, as next insert index ${latestVisibleItem + 1} has past the ad insertion range")
                        notifyBrandSafetyAdDropped.invoke()
                    }
                }
            } else {
                // index is at least 1 here, because findAdInsertIndex returns index + 1 of a
                // scanned row.
                val previousItem = items[index - 1]
                val nextItem = items.getOrNull(index)
                val contentItem = ad.item
                // Counts the content between the previous ad and the insertion point; the ad's
                // position is that count minus the required minimum.
                val previousAdsItemCount = items.subList(previousAdIndex.coerceAtLeast(0), index).contentItemCount()
                var adItem = createAdItem(adHolder)
                adItem.position = previousAdsItemCount - minFeedItemsBeforePlacement
                adManager.onAdShown()
                var insertIndex = index
                // Mirrors addDisplayItem: two adjacent full-span rows need a divider between them.
                if (previousItem.isFullSpan() && adItem.isFullSpan()) {
                    items.add(insertIndex, DividerItem())
                    notifyItemInserted(insertIndex)
                    insertIndex += 1
                }

                items.add(insertIndex, adItem)
                notifyItemInserted(insertIndex)
                if (logger.isEnabled) logger.d("[${section.displayTitle}] + $insertIndex (${adItem.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${contentItem?.type} | content item type: ${contentItem?.refersTo?.type})")
                insertIndex += 1

                // The companion goes directly after the main ad, and adItem is reassigned so the
                // closing divider check looks at the companion.
                ad.dfp_companion_ad?.let { companionAdHolder ->
                    // no dividers are added around the companion ad
                    adItem = createAdItem(companionAdHolder)
                    items.add(insertIndex, adItem)
                    if (logger.isEnabled) logger.d("[${section.displayTitle}] + $insertIndex (${adItem.javaClass.simpleName} - ad type: ${companionAdHolder.ad.ad_type} / ${companionAdHolder.ad.sub_type} | item type: ${companionAdHolder.ad.item?.type} | content item type: ${companionAdHolder.ad.item?.refersTo?.type})")
                    notifyItemInserted(insertIndex)
                    insertIndex += 1
                }

                // nextItem was captured before any insertion, so it is the row that now follows
                // the ad block.
                if (adItem.isFullSpan() && nextItem != null && nextItem.isFullSpan()) {
                    // close off ad section with divider
                    items.add(insertIndex, DividerItem())
                    notifyItemInserted(insertIndex)
                }

                // These keys are indices into the list as it stands after the insertions. Each
                // mapped ad row has its floater removed and its web view destroyed before the rows
                // are removed.
                val trackingIndex = adManager.getWebViewAdKeys(nextAdIndex)
                trackingIndex.takeIf { it.isNotEmpty() }?.map { items[it] }?.let {
                    it.forEach { packageItem ->
                        if (packageItem is BaseAdPackageItem<*>) {
                            val ad = packageItem.adHolder.ad
                            floatingViewCoordinator.removeFloater(ad.position)
                            packageItem.adHolder.destroyAdWebView()
                        }
                    }

                    removeIndices(trackingIndex)
                }
            }
        }
    }

    /**
     * Gives rows that are not full-span a top gap when the previous row is content-like, and a
     * bottom gap when the next row is full-span, then paints those gaps with the separator colour.
     * Ungrouped rows use itemSpacing at the top and group members use the group spacing; bottom
     * gaps always use itemSpacing.
     */
    inner class PackageItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * The top-gap size for rows that are members of a group.
         */
        private val spacing = context.resources.getDimensionPixelSize(R.dimen.package_group_item_spacing)
        private val paint = Paint().apply {
            color = context.getThemeColor(R.attr.packageSeparatorColor)
        }

        /**
         * Only a row that is not full-span, has bottom spacing and is followed by a full-span row
         * gets a bottom gap.
         */
        private fun shouldDrawBottom(item: PackageItem, index: Int): Boolean {
            if (!item.isFullSpan()) {
                if (!item.hasBottomSpacing()) return false
                val nextItem = items.getOrNull(index + 1)
                return nextItem != null && nextItem.isFullSpan()
            } else return false
        }

        private fun shouldDrawTop(item: PackageItem, index: Int): Boolean {
            if (item.isFullSpan() || !item.hasTopSpacing()) return false
            // The first row gets a top gap unless it is a CarouselMarker; later rows need one of
            // the listed kinds before them.
            val prev = items.getOrNull(index - 1) ?: return item !is CarouselMarker
            return prev is ItemPackageItem<*> ||
                    prev is PackageItemsSource ||
                    prev is BaseAdPackageItem<*> ||
                    prev is HiddenItem ||
                    prev is GroupHeaderItem ||
                    prev is SeeMoreItem ||
                    prev is SectionHeaderItem
        }

        private fun isNotInGroup(item: PackageItem): Boolean = item !is GroupMember || item.isInGroup == false

        /**
         * NO_POSITION is returned for views being removed, so they get no offsets.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            if (pos == RecyclerView.NO_POSITION) return

            val item = items[pos]
            val spacing = if (isNotInGroup(item)) itemSpacing else spacing

            outRect.set(
                0,
                if (shouldDrawTop(item, pos)) spacing else 0,
                0,
                if (shouldDrawBottom(item, pos)) itemSpacing else 0
            )
        }

        /**
         * Repaints the same gaps getItemOffsets reserved, across the full width and outside the
         * child's margins. It assumes every child uses MarginLayoutParams.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val pos = parent.getChildAdapterPosition(child)

                if (pos == RecyclerView.NO_POSITION) continue

                val item = items[pos]
                val width = parent.width.toFloat()

                if (shouldDrawTop(item, pos)) {
                    // The top band ends at the child's top minus its top margin and is as tall as
                    // the gap reserved for this row.
                    val topOffset = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat()
                    canvas.drawRect(0f, topOffset - if (isNotInGroup(item)) itemSpacing else spacing, width, topOffset, paint)
                }
                if (shouldDrawBottom(item, pos)) {
                    val bottomOffset = child.bottom + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin.toFloat()
                    canvas.drawRect(0f, bottomOffset, width, bottomOffset + itemSpacing, paint)
                }
            }
        }
    }

    companion object {
        private val defaultSize = ValidItem.Size.Large
        /**
         * One logger is shared by all instances, and messages are only built when it is enabled.
         */
        private val logger = FlipLog.getLogger("curated package")

        /**
         * False only for DIVIDER, GROUP_HEADER, AD_NO_AD and SEE_MORE. The when has no else, so a
         * new ViewType entry will not compile until it is listed here.
         */
        fun isSpacedType(viewType: Int): Boolean = when (ViewType.values()[viewType]) {
            DIVIDER, GROUP_HEADER, AD_NO_AD, SEE_MORE -> false
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            AD_MRAID,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_SHADOW,
            AD_MRAID_FULL_PAGE,
            SPONSOR_HEADER,
            HIDDEN_ITEM -> true

        }

        fun getDefaultSize() = defaultSize

        /**
         * Declaration order defines the ordinals used as RecyclerView view types.
         */
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE
        }
    }
}
