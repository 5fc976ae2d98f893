/*
 * Builds and scores one page of feed items laid out by a SectionPageTemplate. The layout
 * constructor walks the template's areas in order and, for each area, picks the unused candidate
 * with the highest score. That score combines position penalties, phone rich-media rules and
 * itemScore, which sums size and text-fit heuristics through sizeScore, imageAspectScore and
 * estimateTextSize. A status spread or a pagebox can take an area, and each chosen score adds to
 * the page's score. Parcelling keeps only names, ids and a few values, and unparcelling looks the
 * items up again in the section.
 */
package flipboard.gui.section

import android.content.res.Resources
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import androidx.annotation.Keep
import app.AppResources
import app.ads.video.getMediaFiles
import app.ads.video.selectWidestMp4
import app.store.JsonHelper
import com.google.android.gms.ads.MediaContent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.ItemFromServer
import flipboard.model.MediaFile
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.model.ads.AdSize
import flipboard.gui.section.item.FeedItemCardView
import flipboard.service.ActivityTypes
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A set of FeedItems to be displayed as a cohesive set.
 *
 * This class is a container for a collection of FeedItems that will be positioned adjacent to each other and styled
 * using a [SectionPageTemplate].
 */
@Keep
class Group : Parcelable {
    /**
     * REGULAR is set by the layout and pagebox-only constructors, and AD by the ad constructor.
     * Other values reach a group only through the constructors that take a PageType, or through
     * unparcelling by name with valueOf.
     */
    enum class PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    /**
     * Holds four size limits for sizeScore. Each setter caps its value at the matching constructor
     * dimension: setMinWidth and setMaxWidth at width, setMinHeight and setMaxHeight at height. A
     * limit that is never set stays 0.
     */
    class SizeBounds(private val width: Int, private val height: Int) {
        private var maxHeight: Int = 0
        private var maxWidth: Int = 0
        private var minHeight: Int = 0
        private var minWidth: Int = 0

        fun getMaxHeight(): Int {
            return maxHeight
        }

        fun getMaxWidth(): Int {
            return maxWidth
        }

        fun getMinHeight(): Int {
            return minHeight
        }

        fun getMinWidth(): Int {
            return minWidth
        }

        fun setMaxHeight(maxHeight: Int) {
            // With SizeBounds(400, 700), setMaxHeight(900) stores 700 and setMaxHeight(500) stores
            // 500.
            this.maxHeight = min(maxHeight, height)
        }

        fun setMaxWidth(maxWidth: Int) {
            // With SizeBounds(360, 640), setMaxWidth(450) stores 360 and setMaxWidth(300) stores
            // 300.
            this.maxWidth = min(maxWidth, width)
        }

        fun setMinHeight(minHeight: Int) {
            // Minimums are capped too, so a requested minimum height of 480 against a height of
            // 400 is lowered to 400.
            this.minHeight = min(minHeight, height)
        }

        fun setMinWidth(minWidth: Int) {
            this.minWidth = min(minWidth, width)
        }

    }

    /**
     * Tells the type of data in this group: a regular group of items, an ad item, an empty placeholder, or a
     * loading placeholder.
     */
    val pageType: PageType

    /**
     * A template to render this collection of items.
     */
    val template: SectionPageTemplate

    /**
     * A set of items that will be displayed together (most likely adjacent).
     */
    val items: List<FeedItem>

    /**
     * The section that the items came from, or null if unknown.
     */
    @Transient
    val section: Section?

    /**
     * A relative score: only use it to compare with other pages. A greater score is better.
     */
    var score: Int = 0

    /**
     * Set of optional content items for the group. If there's a slot for it in the template and it fits the
     * content, it is placed like one of the items.
     */
    val pagebox: SidebarGroup?

    /**
     * An ad object represented by this group or null if the group is not an ad group.
     */
    val ad: FLAdManager.AdHolder?

    /**
     * Is page box used?
     */
    var isPageboxUsed: Boolean = false
        /**
         * Only the constructors set this. It becomes true when the pagebox-only constructor runs
         * or when the layout constructor places the pagebox in an area. Unparcelling leaves it
         * false.
         */
        private set

    /**
     * How many display positions the first item in this group should be offset by.
     */
    var firstItemDisplayNumber: Int = 0

    /**
     * If true, this page's header should be hidden.
     */
    var hideHeader: Boolean = false

    /**
     * Information about the franchise, or null if this group is not associated with a franchise.
     */
    var franchiseMeta: FranchiseMeta? = null

    /**
     * The list of verification vendors and their associated javascript endpoints.
     */
    var openMeasurementVerification: List<VendorVerification>? = null

    /**
     * Brand safety state of the items in this group. Not persisted.
     */
    @JvmField
    @Transient
    var isBrandSafetyOk: Boolean = false

    /**
     * Creates an ad group containing the given item.
     */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: FLAdManager.AdHolder) : super() {
        // Ad groups hold exactly the one given item and keep the ad holder. pagebox is null and
        // score starts at 0.
        this.section = section
        this.template = template
        this.ad = ad
        items = listOf(item)
        pagebox = null
        pageType = PageType.AD
    }

    /**
     * Builds a group with the given page type but no items: default template, no section, no
     * pagebox and no ad, so score stays 0.
     */
    constructor(pageType: PageType) : super() {
        this.pageType = pageType
        template = GroupFactory.defaultTemplate
        section = null
        pagebox = null
        items = emptyList()
        ad = null
    }

    /**
     * Creates a group containing only the given pagebox object.
     */
    constructor(section: Section, pagebox: SidebarGroup) : super() {
        // The pagebox is wrapped in a FeedItem of type pagebox whose id and groupId are the
        // pagebox's groupId. The layout constructor builds the same shape when it places a pagebox
        // in an area.
        template = GroupFactory.defaultTemplate
        this.section = section
        this.pagebox = pagebox
        isPageboxUsed = true
        pageType = PageType.REGULAR
        val item = FeedItem()
        item.type = "pagebox"
        item.id = pagebox.groupId
        item.groupId = pagebox.groupId
        item.sidebarType = pagebox.pageboxHints?.type
        items = ArrayList(arrayOf(item).toList())
        ad = null
    }

    /**
     * Score starts at 10 per sub-item of the given item, so 3 sub-items give 30. A null sub-item
     * list leaves it at 0.
     */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: PageType) : super() {
        this.template = template
        this.items = listOf(item)
        val subItems = item.items
        if (subItems != null) {
            this.score += subItems.size * 10
        }
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        franchiseMeta = null
        this.ad = null
    }

    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pageType: PageType) : super() {
        this.template = template
        this.items = items
        // Each item adds 10, so four items give a starting score of 40.
        score += items.size * 10
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        franchiseMeta = null
        this.ad = null
    }

    /**
     * Creates a new Group from the given arguments.
     *
     * @param template       the desired template for this group.
     * @param availableItems the candidate items, in ranking order.
     */
    constructor(section: Section, template: SectionPageTemplate, availableItems: List<FeedItem>, pagebox: SidebarGroup?, portrait: Boolean, width: Int, height: Int, preserveItemOrderStrictly: Boolean) : super() {
        // Items are added in area order, so the list runs parallel to the template's areas. Index
        // 0 holds the status list when a spread is made, and otherwise the item for area 0. If any
        // area gets no candidate, the constructor returns early with only the items chosen so far.
        this.template = template
        this.section = section
        ad = null
        // pageboxes of unsupported types are dropped
        this.pagebox = if (pagebox != null && pagebox.pageboxHints != null
                && !ActivityTypes.SUPPORTED_PAGEBOX_TYPES.contains(pagebox.pageboxHints?.type)) null else pagebox
        this.pageType = PageType.REGULAR
        franchiseMeta = null
        // This is a mutable ArrayList behind the List type because the status spread and the area
        // loop add to it by casting. 20 is only the initial capacity.
        items = ArrayList<FeedItem>(20)

        // add by score
        val usedItems: MutableSet<String> = HashSet<String>(items.size)
        // scoredAreas copies the areas for this orientation. itemCount starts at one candidate per
        // area and limits how far down availableItems the loop looks. usedItems holds the ids
        // already placed, so no item fills two areas; items with a null id are never recorded.
        val scoredAreas = ArrayList<SectionPageTemplate.Area>(template.getAreas(portrait))
        var itemCount = scoredAreas.size
        var firstArea = 0
        if (template.forStatusItems) {
            val metrics = FlipboardManager.instance.resources.getDisplayMetrics()
            // gridStepsOnScreen is 6 scaled by density over scaledDensity. Density 2 with
            // scaledDensity 2 gives 6, while scaledDensity 2.6 gives 4.6, truncated to 4.
            val gridStepsOnScreen = (6f * metrics.density / metrics.scaledDensity).toInt()
            // Look through the source up to three times as far as the grids needed.
            val statuses = ArrayList<FeedItem>(gridStepsOnScreen)
            val sourceItemLength = availableItems.size
            var sourceIndex = 0
            // The scan stops at whichever comes first: enough statuses, three times
            // gridStepsOnScreen candidates inspected, or the end of availableItems. With 6 steps
            // it inspects at most 18 items.
            while (statuses.size < gridStepsOnScreen && sourceIndex < gridStepsOnScreen * 3 && sourceIndex < sourceItemLength) {
                val candidate = availableItems[sourceIndex]
                if (candidate.isStatus()) { // spread status only works if enough statuses are available
                    statuses.add(candidate)
                }
                sourceIndex++
            }
            // The spread is all or nothing. With fewer statuses than gridStepsOnScreen, nothing is
            // marked used and area 0 is filled by the normal loop.
            if (statuses.size >= gridStepsOnScreen) {
                for (status in statuses) {
                    val statusId = status.id
                    if (statusId != null) {
                        usedItems.add(statusId)
                    }
                }
                // Each status adds 1000, so a six-status spread raises the page score by 6000
                // before any area is scored.
                score += statuses.size * 1000

                // using only one slot for the status spread
                itemCount -= 1

                // The candidate window grows by the statuses, which the loop skips as used. With 3
                // areas and 6 statuses it becomes 3 - 1 + 6 = 8 candidates.
                itemCount += statuses.size
                val statusList = FeedItem()
                statusList.type = "list"
                // The list item has no id, so it is never recorded in usedItems. The statuses it
                // refers to are the ids marked used above.
                statusList.referredByItems = statuses
                (items as ArrayList<FeedItem>).add(statusList)
                // Area 0 is now owned by the list item, so the area loop starts at 1.
                firstArea = 1
            }
        }
        // Only the first itemCount items are candidates. When fewer items are available, the
        // window is the whole list, and later areas may find nothing left and fail the page.
        val sourceItems = availableItems.subList(0, min(itemCount, availableItems.size))
        for (i in firstArea until scoredAreas.size) {
            // pick item for the area
            val area: SectionPageTemplate.Area = scoredAreas[i]
            // existingItem and bestScore track the winner for this area. The first eligible
            // candidate is always taken, whatever its score. Later candidates replace it only with
            // a strictly higher score, so ties keep the earlier item.
            var existingItem: FeedItem? = null
            var bestScore = Int.MIN_VALUE

            // in strict order, only the item at the area's own position is considered
            val stopIndex = if (preserveItemOrderStrictly) (min(i + 1, sourceItems.size)) else sourceItems.size
            val startIndex = if (preserveItemOrderStrictly) i else 0
            // In strict order, an area whose index is at or past the end of sourceItems gets an
            // empty range. It can then be filled only by the pagebox; otherwise the page fails.
            for (j in startIndex until stopIndex) {
                val potentialItem = sourceItems[j]
                // Albums, groups and items already placed are never candidates.
                if (potentialItem.isAlbum() || potentialItem.isGroup() || usedItems.contains(potentialItem.id)) {
                    continue
                }
                var candidateScore: Int

                // penalize pinned notifications in single-area groups
                candidateScore = if (scoredAreas.size == 1 && potentialItem.pinnedNotification) {
                    -50000
                } else {
                    0
                }
                // A numbered section, or one with the serviceName compared here, keeps source
                // order: a candidate away from its area's own index loses 10000. When that
                // serviceName matches but the section is not numbered, the itemScore below is
                // added on top of this penalty.
                if ((section.meta.numbered || section.serviceName == "nytimes")) {
                    // only the item at the area's own position is free; others are heavily penalized
                    if (i != j) {
                        candidateScore -= 10000
                    }
                }

                // if not numbered, we have to score
                if (!section.meta.numbered) {
                    // In numbered sections, the candidate score is only the pinned and position
                    // penalties plus the phone rich-media adjustments, with no fit scoring.
                    candidateScore += itemScore(width, height, area, section, potentialItem, portrait, null)
                }

                // make sure item isn't low-quality for this spread
                if (scoredAreas.size > 1 && FlipboardManager.instance.isPhone) {
                    var isRichMedia = false

                    // images, videos and audio count as rich media wherever they are
                    if (potentialItem.isImage() || potentialItem.isVideo() || potentialItem.isAudio()) {
                        isRichMedia = true
                    } else if (potentialItem.isPost()) {
                        // spreadWidth and spreadHeight are the area's share of the page in pixels.
                        // They are used only to ask FeedItemCardView which layout it would pick,
                        // and FULL_BLEED or IMAGE_TOP counts the post as rich media.
                        val spreadWidth = (width * area.getWidth()).toInt()
                        val spreadHeight = (height * area.getHeight()).toInt()
                        val presentation = FeedItemCardView.chooseLayout(spreadWidth, spreadHeight, spreadHeight, potentialItem, shouldFullBleedForPhone(potentialItem, area), area.getY(portrait) == 0.0f && area.getWidth(portrait) == 1.0f && scoredAreas.size >= 3, false)
                        if (presentation == FeedItemCardView.ItemLayout.FULL_BLEED || presentation == FeedItemCardView.ItemLayout.IMAGE_TOP) isRichMedia = true
                    }
                    if (isRichMedia) {
                        // With 4 or more areas, rich media loses 500 in any area. With 2 or 3
                        // areas it loses 10000 in area 2 and later, or in area 1 when that area is
                        // under a third of the height, and area 0 gains 100.
                        if (scoredAreas.size >= 4) {
                            candidateScore -= 500
                        } else if ((i == 1 && area.getHeight() < 0.33f) || i > 1) {
                            // small lower areas are not suitable for rich media
                            candidateScore -= 10000
                        }

                        // with fewer areas, the first one is preferred
                        if (scoredAreas.size < 4 && i == 0) {
                            candidateScore += 100
                        }
                    }
                }
                if (existingItem == null || bestScore < candidateScore) {
                    // pick a better item
                    bestScore = candidateScore
                    existingItem = potentialItem
                }
            }

            // if the template could hold a pagebox, see if it should
            if (this.pagebox != null && !isPageboxUsed) {
                // The pagebox score is built apart from the items and competes with bestScore. A
                // right-side area gets +20000 and one reaching past 95% of the width another
                // +20000, while the left edge costs -10000. So a right column starts at 40000 and
                // a full-width area at 10000.
                var score = 0

                // right or left justify boxes (axis is more important than specific score)
                score += if (area.getX() == 0.0f) -10000 else 20000
                if (area.getX() + area.getWidth() > 0.95) {
                    // near right edge
                    score += 20000
                }

                // don't judge pagebox by portrait rules
                val areaScreenWidth = area.getWidth() * width
                val areaScreenHeight = area.getHeight() * height
                // convert to DPI -- fixed design numbers
                val resources = FlipboardManager.instance.resources
                // boxWidth and boxHeight are the area's size in dp. A 0.5 by 0.8 area of a 1080 by
                // 1920 screen at density 3 is 180 by 512.
                val boxWidth = (areaScreenWidth / resources.getDisplayMetrics().density).toInt()
                val boxHeight = (areaScreenHeight / resources.getDisplayMetrics().density).toInt()
                // A pageboxList fits best between 300 and 500 dp wide and between 500 and 900 dp
                // tall, so the 180 by 512 box above loses 30000 for its width. Other types need
                // only an area between 150000 and 450000 dp squared, or they lose 50000.
                if (this.pagebox.pageboxHints?.type == "pageboxList") {
                    // width range detriments
                    if (boxWidth < 300) {
                        score -= 30000
                    }
                    if (boxWidth > 500) {
                        score -= 30000
                    }

                    // height range detriments
                    if (boxHeight < 500) {
                        score -= 60000
                    }
                    if (boxHeight > 900) {
                        score -= 10000
                    }
                } else {
                    // any typical pagebox shape/size
                    val boxArea = boxWidth * boxHeight
                    if (boxArea < 150000 || boxArea > 450000) {
                        score -= 50000
                    }
                }
                // The pagebox wins only by beating the best item's score. The displaced item is
                // not marked used, so a later area can still take it. Once the pagebox is placed,
                // isPageboxUsed stops every later area from trying.
                if (score > bestScore) {
                    // if good enough, use the box
                    val pageboxItem = FeedItem()
                    pageboxItem.type = "pagebox"
                    pageboxItem.id = this.pagebox.groupId
                    pageboxItem.groupId = this.pagebox.groupId
                    pageboxItem.sidebarType = this.pagebox.pageboxHints?.type
                    isPageboxUsed = true

                    existingItem = pageboxItem
                    bestScore = score
                }
            }

            // can't find any items suitable -- fail the page
            if (existingItem == null) {
                // The page score is replaced rather than added to, so any status bonus and earlier
                // area scores are discarded.
                this.score = -100000
                return
            }
            // Each area adds its winner's score, floored at -100000, so a -150000 candidate adds
            // -100000.
            this.score += max(-100000, bestScore)
            (items as ArrayList<FeedItem>).add(existingItem)
            // Recording the winner's id keeps it out of every later area. A winner with a null id
            // is not recorded.
            val existingId = existingItem.id
            if (existingId != null) {
                usedItems.add(existingId)
            }
        }
    }

    /**
     * Full bleed here needs either a portrait full-bleed area or an item that wants a full page.
     * The item must also report that it can show a full-bleed image at the area's size.
     */
    private fun shouldFullBleedForPhone(potentialItem: FeedItem, area: SectionPageTemplate.Area): Boolean {
        return (area.fullBleedPortrait || potentialItem.wantsFullPage) && potentialItem.canShowFullBleedImage(area.getWidth(), area.getHeight())
    }

    /*
	 * Parcelable implementation
	 */
    constructor(parcel: Parcel) : super() {
        // Reads back the bundle written by writeToParcel. The page type is read first, so a
        // missing pageType fails before the template and item-id checks, and an unknown name makes
        // valueOf throw.
        val bundle = parcel.readBundle(Group::class.java.getClassLoader()) ?: throw IllegalArgumentException("Missing bundle in parcel")
        val templateName = bundle.getString("template")
        val itemIds = bundle.getStringArray("itemIds")
        val sectionId = bundle.getString("sectionId")
        val pageTypeName: String = bundle.getString("pageType") ?: throw IllegalArgumentException("Missing page type in parcel")
        pageType = PageType.valueOf(pageTypeName)
        if (templateName == null || itemIds == null) {
            throw IllegalArgumentException("Not enough information to unparcel group")
        }

        // resolve the template
        val manager: FlipboardManager = FlipboardManager.instance
        // A template name the manager can't resolve is reported to CrashReporter with the name and
        // then thrown, so the group is never built without a template.
        template = manager.findTemplateByName(templateName)
                ?: run {
                    val exception = IllegalArgumentException("Couldn't find template")
                    CrashReporter.reportException(exception, "Template name was $templateName")
                    throw exception
                }

        // reconstitute items
        items = ArrayList<FeedItem>(itemIds.size)
        // If the user has no section with this remote id, a new Section is made from the id alone.
        // Only a missing sectionId leaves section null, and then no items are restored.
        section = manager.user.findSectionByRemoteId(sectionId)
                ?: if (sectionId != null) Section(sectionId, null, null, null, null, false) else null
        if (section != null) {
            for (itemId in itemIds) {
                // Ids are resolved in saved order. Ids the section can't find are dropped, so the
                // restored list can be shorter than the saved one.
                var item = section.findItemByIdOrOriginal(itemId)
                if (item == null) {
                    val pageboxItem = bundle.getString("pageboxItem")
                    if (pageboxItem != null) {
                        item = JsonHelper.fromJson(pageboxItem, FeedItem::class.java)
                    }
                    // The saved pagebox JSON is removed after the first unresolved id, so at most
                    // one missing id is filled from it.
                    bundle.remove("pageboxItem")
                }
                if (item != null) {
                    (items as ArrayList<FeedItem>).add(item)
                }
            }
        }
        // score is restored as saved. isPageboxUsed, firstItemDisplayNumber, hideHeader,
        // openMeasurementVerification and isBrandSafetyOk are not in the bundle and keep their
        // defaults.
        score = bundle.getInt("score")
        var pagebox: SidebarGroup? = null
        val pageboxString = bundle.getString("pagebox")
        if (pageboxString != null) {
            pagebox = JsonHelper.fromJson(pageboxString, SidebarGroup::class.java)
        }
        val meta = bundle.getBundle("franchiseMeta")
        if (meta != null) {
            franchiseMeta = FranchiseMeta.fromBundle(meta)
        }
        this.pagebox = pagebox
        // The ad holder is not parcelled, so an AD group comes back with its page type but a null
        // ad.
        ad = null
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes one Bundle holding the template name, item ids, score, section remote id, pagebox
     * JSON, franchise meta bundle and page type. The Parcel constructor reads the same keys back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putString("template", template.name)
        // itemIds has one slot per item, but only items with a non-null type fill slots, packed
        // from the front, and the remaining slots stay null. A pagebox item's JSON is saved under
        // pageboxItem so it can be rebuilt when the section can't find its id.
        val itemIds = arrayOfNulls<String>(items.size)
        var realCount = 0
        for (item in items) {
            if (item.type != null) {
                itemIds[realCount++] = item.id
                if (item.isPagebox()) {
                    bundle.putString("pageboxItem", item.toString())
                }
            }
        }
        bundle.putStringArray("itemIds", itemIds)
        bundle.putInt("score", score)
        if (section != null) bundle.putString("sectionId", section.remoteId)
        // pagebox and pageboxItem are written with toString and read back with
        // JsonHelper.fromJson, so both depend on toString giving the JSON form.
        if (pagebox != null) bundle.putString("pagebox", pagebox.toString())
        if (franchiseMeta != null) {
            bundle.putBundle("franchiseMeta", franchiseMeta?.toBundle())
        }
        bundle.putString("pageType", pageType.name)
        dest.writeBundle(bundle)
    }

    override fun toString(): String {
        // Produces the template name, then "franchise: " with the franchise item id or none. Each
        // item follows, led by a tab and numbered from 1, with its type, summary and id. Nothing
        // separates the name from the franchise label.
        val sb = StringBuilder(this.template.name)
        sb.append("franchise: ")
        val franchiseItemId = franchiseMeta?.item?.id ?: "none"
        sb.append(franchiseItemId)
        var i = 0
        for (item in items) {
            sb.append("\tItem ").append(++i).append(": ").append(item.type).append(", ")
            sb.append(SectionMetricFormatter.itemSummary(item)).append(", ").append(item.id)
        }
        return sb.toString()
    }

    /**
     * Scoring of how well an item and a [SectionPageTemplate.Area] fit.
     */
    companion object {
        /**
         * Used to estimate glyphs per line: multiply a width by this factor and divide by a text
         * size, so 540 px at 36 px text gives 540 * 1.8 / 36 = 27.
         */
        const val HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO = 1.8
        /**
         * While this is false, every scoring-reason string is skipped.
         */
        private const val DEBUG_SCORING = false
        /**
         * Captions count only for items whose own prominence is at least 0.5. Post scoring uses
         * the same value to decide whether a separate primary item is shown prominently.
         */
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION = 0.5f
        /**
         * Post scoring weighs an item's image only when prominence is above 0.25.
         */
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE = 0.25f

        /**
         * createFromParcel defers to the Parcel constructor, which throws IllegalArgumentException
         * for incomplete bundles.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(parcel: Parcel): Group {
                return Group(parcel)
            }

            override fun newArray(i: Int): Array<Group?> {
                return arrayOfNulls<Group>(i)
            }
        }

        /**
         * Appends only when DEBUG_SCORING is true and a builder is given. A zero value is labelled
         * free info and others score, e.g. [score: -500 reason: tooNarrow].
         */
        fun addReason(stringBuilder: StringBuilder?, value: Int, reason: String) {
            if (Group.DEBUG_SCORING && stringBuilder != null) {
                if (value == 0) {
                    stringBuilder.append("[free info: ")
                } else {
                    stringBuilder.append("[score: ")
                }
                stringBuilder.append(value).append(" reason: ").append(reason).append("]")
            }
        }

        /**
         * Guesses the space needed to display the text.
         */
        private fun estimateTextSize(text: CharSequence, width: Int, sizeId: Int, lineHeightId: Int): Dimensions {
            // Sizes are resource pixels divided by density, i.e. dp. Characters per line are width
            // / textSize / 0.8, truncated, and lines are the ceiling of length over that, at least
            // 1. Width 300 at size 15 fits 25 a line, so 60 characters take 3 lines.
            val resources: Resources = FlipboardManager.instance.resources
            val metrics: DisplayMetrics = resources.getDisplayMetrics()
            val density = metrics.density
            val textSize = (resources.getDimensionPixelSize(sizeId) / density).toInt()
            val lineHeight = (resources.getDimensionPixelSize(lineHeightId) / density).toInt()

            val availableWidth = width.toFloat()
            // Guess how many characters fit on one line with some buffer
            val sizeLines = max(ceil(text.length.toFloat() / (availableWidth / textSize / 0.8f).toInt()).toInt(), 1)
            // The results are products of lines, width and text size, scaled by scaledDensity over
            // density. They are not plain lengths: 3 lines at width 300 and size 15 with equal
            // densities give 13500. Callers compare them with width times height.
            val measuredWidth = (sizeLines * availableWidth * textSize * metrics.scaledDensity / density).toInt()
            // Height uses the line-height resource the same way, so a 20 dp line height fits 18 of
            // those 60 characters a line and takes 4 lines.
            val lineHeightLines = max(ceil(text.length.toFloat() / (availableWidth / lineHeight / 0.8f).toInt()).toInt(), 1)
            val measuredHeight = (availableWidth * lineHeightLines * lineHeight * metrics.scaledDensity / density).toInt()
            return Dimensions(measuredHeight, measuredWidth)
        }

        private fun imageAspectScore(feedItem: FeedItem, width: Int, height: Int, stringBuilder: StringBuilder?): Int {
            // Adds an aspect term and a zoom penalty for how the item's image fits a width by
            // height box. With no image at all, it returns -2 times the larger side.
            var score = 0
            val image: Image? = feedItem.availableImage
            val targetAspect = width.toFloat() / height.toFloat()
            var candidateWidth = image?.original_width?.toFloat() ?: 0f
            var candidateHeight = image?.original_height?.toFloat() ?: 0f
            // A present image with a zero original width or height is scored as 480 by 320, an
            // aspect of 1.5.
            if (image != null && (image.original_width == 0 || image.original_height == 0)) {
                // give it the benefit of the doubt for images with unspecified dimensions
                candidateWidth = 480f
                candidateHeight = 320f
            }
            if (candidateWidth > 0 && candidateHeight > 0) {
                // diff is image aspect minus box aspect. Too wide (above 0.2) costs -50 /
                // max(0.07, 1 - diff), so 0.5 gives -100 and 0.93 or more gives -714. Too tall
                // (below -0.07) costs -600 / max(0.01, 1 + diff), so -0.5 gives -1200. In between
                // it earns 100 / max(0.07, diff): 1428 up to 0.07 and 500 at 0.2.
                val diff = candidateWidth / candidateHeight - targetAspect
                if (diff > 0.2) { // too wide, with increasing tolerance
                    val partialScore = (-50 / max(0.07, (1 - diff).toDouble())).toInt()
                    score += partialScore
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, partialScore, "wrongaspect-too-tall,diff=$diff")
                    }
                } else if (diff < -0.07) { // too tall, with increasing tolerance
                    val weight = max(0.01, (1 + diff).toDouble())
                    val partialScore = (-600 / weight).toInt()
                    score += partialScore
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, partialScore, "wrongaspect-too-short,diff=$diff")
                    }
                } else { // good aspect ratio
                    val partialScore = (100 / max(0.07, diff.toDouble())).toInt()
                    score += partialScore
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, partialScore, "aspect,diff=$diff")
                    }
                }
                // If the image has to be scaled up too much we slap it with a higher penalty.
                val requiredZoom = width.toFloat() / candidateWidth
                val effectiveZoom = height.toFloat() / candidateHeight
                // requiredZoom is the stretch needed to fill the width, and effectiveZoom the
                // height. Zoom over 3 costs 100 per unit. Equal zooms fall to the height branch,
                // so a 300 by 200 image in 1200 by 800 has both at 4 and loses 400.
                if (requiredZoom > 3 && requiredZoom > effectiveZoom) { // too wide
                    val partialScore = (-100 * requiredZoom).toInt()
                    score += partialScore
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, partialScore, "lowQuality")
                    }
                } else if (effectiveZoom > 3) { // too tall
                    val partialScore = (-100 * effectiveZoom).toInt()
                    score += partialScore
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, partialScore, "lowQuality")
                    }
                }
            } else { // no image dimensions
                // Without usable dimensions the penalty scales with the box, so a 540 by 800 box
                // loses 1600.
                val partialScore = max(width, height) * -2
                score += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "noImage")
                }
            }
            return score
        }

        /**
         * Scores a width and height against a SizeBounds: getMinWidth and getMaxWidth bound the
         * width, getMinHeight and getMaxHeight the height. Falling short costs 500 per unit; going
         * over costs only 50 per unit.
         */
        private fun sizeScore(width: Int, height: Int, sizeSpec: SizeBounds, stringBuilder: StringBuilder?, debugText: String?): Int {
            // starting with moderate aspect quality
            var score = 150
            if (Group.DEBUG_SCORING) {
                addReason(stringBuilder, score, "$debugText-base")
            }

            // not too narrow
            if (width < sizeSpec.getMinWidth()) {
                // Each unit below the minimum costs 500, so width 280 against a minimum of 300
                // gives -10000.
                val partialScore = 500 * (width - sizeSpec.getMinWidth())
                score += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "tooNarrow")
                }
            } else if (width > sizeSpec.getMaxWidth()) {
                // not too wide
                val partialScore = 50 * (sizeSpec.getMaxWidth() - width)
                score += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "tooWide")
                }
            }

            // not too short or too tall
            if (height < sizeSpec.getMinHeight()) {
                // Height is scored the same way, independently of width. A 300 by 380 video area
                // against minimums 325 and 400 gives 150 - 12500 - 10000 = -22350.
                val partialScore = 500 * (height - sizeSpec.getMinHeight())
                score += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "tooShort")
                }
            } else if (height > sizeSpec.getMaxHeight()) {
                val partialScore = 50 * (sizeSpec.getMaxHeight() - height)
                score += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "tooTall")
                }
            }

            return score
        }

        /**
         * Returns a relative fit score for placing feedItem in area on a content box of
         * contentWidth by contentHeight pixels. It scales the area by a prominence-based
         * multiplier and converts to dp, then branches on item type: status text fit, image
         * aspect, post text and image fit, or a SizeBounds check for media, ads and other cards.
         * An area too small to measure returns -50000 at once.
         */
        fun itemScore(contentWidth: Int, contentHeight: Int, area: SectionPageTemplate.Area, section: Section, feedItem: FeedItem, isInPortraitMode: Boolean, stringBuilder: StringBuilder?): Int {
            // account for overrides of prominence of the item
            var prominence = feedItem.prominence
            val overrideType: String? = section.prominenceOverrideType
            val multiplier: Float
            // Native ads, videos, sections and audio ignore prominence. For other items,
            // highDensity forces prominence 0.3 and lowDensity 0.6. The multiplier is 2 - 2p up to
            // 0.5 and 1.5 - p above it: 0.3 gives 1.4, 0.5 gives 1.0, 0.6 gives 0.9 and 1.0 gives
            // 0.5.
            if (feedItem.isNativeAd() || feedItem.isVideo() || feedItem.isSection() || feedItem.isAudio()) {
                multiplier = 1.0f
            } else {
                when (overrideType) {
                    null -> {
                    }
                    "highDensity" -> prominence = 0.3f
                    "lowDensity" -> prominence = 0.6f
                    else -> {
                    }
                }
                multiplier = if (prominence > 0.5f) 1.5f - prominence else 2 - prominence * 2
            }
            val itemWidth = area.getWidth(isInPortraitMode)
            val itemHeight = area.getHeight(isInPortraitMode)
            val resources: Resources = FlipboardManager.instance.resources
            val density = resources.getDisplayMetrics().density
            // the multiplier scales the area size before it is rounded
            val contentWidthScaled = (itemWidth * contentWidth * multiplier).toInt()
            var contentHeightScaled = (itemHeight * contentHeight * multiplier).toInt()
            // contentWidthDp and contentHeightDp are the whole content box in dp, while
            // contentWidthPx and contentHeightPx are the scaled area in dp. 1080 px at density 3
            // with area width 0.5 and multiplier 1.0 gives 360 and 180.
            val contentWidthDp = (contentWidth / density).toInt()
            val contentHeightDp = (contentHeight / density).toInt()
            val contentWidthPx = (contentWidthScaled / density).toInt()
            val contentHeightPx = (contentHeightScaled / density).toInt()
            // Integer truncation to 0 on either side means there is no room to measure. The early
            // return keeps the text and size estimates below from working with an empty area.
            if (contentWidthPx <= 0 || contentHeightPx <= 0) {
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, -50000, "noRoom")
                }

                // Not worth trying - this means the areas in question are too small
                return -50000
            }

            // start with a neutral score
            var finalScore = 0
            val aspect = contentWidthScaled.toFloat() / contentHeightScaled.toFloat()

            // penalize too little room on screen
            if (contentHeightDp < 275) {
                val partialScore = -1000 - (275 - contentHeightDp) * 10
                finalScore += partialScore
                if (Group.DEBUG_SCORING) {
                    addReason(stringBuilder, partialScore, "too narrow")
                }
            }

            // whether the area is full bleed in the current orientation
            val fullFeedItemBleed = isInPortraitMode && area.fullBleedPortrait ||  // full bleed in portrait mode
                    !isInPortraitMode && area.fullBleedLandscape // full bleed in landscape mode

            val displayMetrics = FlipboardManager.instance.resources.getDisplayMetrics()
            // Round-up items get minimums of 320 by 480 dp, capped at the content box, added to
            // whatever their type branch scores below.
            if (feedItem.isRoundUp) {
                val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                sizeSpec.setMinWidth(320)
                sizeSpec.setMinHeight(480)
                finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
            }

            // Caption text is only considered for prominent items.
            val captionItem: ItemFromServer? = feedItem.captionItem
            // useCaptionText uses the item's own prominence, not the section override, so a
            // caption can count even in a highDensity section.
            val captionHasText = captionItem?.text != null && captionItem.text?.isNotBlank() ?: false
            val useCaptionText = captionHasText && feedItem.prominence >= Group.MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION
            if (feedItem.isStatus()) {
                // Status scoring favours wide areas, then compares the estimated text with the
                // room left.
                if (aspect > 1.2f) {
                    finalScore += 200
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, 200, "wide")
                    }
                }
                if (aspect < 0.8f) {
                    finalScore -= 200
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, -200, "tall")
                    }
                }
                val item: FeedItem = feedItem.findOriginal()
                var text: CharSequence? = item.plainText
                // Empty text falls back to the first url of the original item. With neither, the
                // status loses 10000.
                if (text == null || text.isEmpty()) {
                    val urls = item.urls
                    text = urls?.firstOrNull()
                }
                if (text != null) {
                    val dimens = estimateTextSize(text, contentWidthPx, AppResources.app_android_ResIds.statusTextSize, AppResources.app_android_ResIds.statusLineHeight)
                    val textHeightDp = dimens.height
                    val textWidthDp = dimens.width

                    // Calculate the pixel height on the screen
                    var heightPx = contentHeightPx - 50 /* bottom margin */
                    // From the area height, 50 is removed for the margin, 15 for retweet
                    // attribution, 60 always and 90 for double-chin attribution. 400 becomes 290,
                    // or 185 with both attributions.
                    if (item.hasRetweetAttribution()) heightPx -= 15
                    heightPx -= 60
                    if (feedItem.hasDoubleChinAttribution()) {
                        heightPx -= 90
                    }
                    var captionHeightPx = 0
                    var captionWidthPx = 0
                    val caption: String? = captionItem?.text
                    if (useCaptionText && caption != null) {
                        val dimensions = estimateTextSize(caption, contentWidthPx, AppResources.app_android_ResIds.captionTextSize, AppResources.app_android_ResIds.statusLineHeight)
                        captionHeightPx = dimensions.height
                        captionWidthPx = dimensions.width
                    }
                    // textSizePx is the room as an area: width times the remaining height less two
                    // item margins in dp. The height is floored at 1 so the result stays positive.
                    val textSizePx = contentWidthPx * max(heightPx - (resources.getDimensionPixelSize(AppResources.app_android_ResIds.itemMargin) / density * 2).toInt(), 1)
                    // requiredMultiple is room over text, computed by integer division. A value of
                    // 4 or more costs -10 * m^1.1 with m capped at 100, so 4 gives -45 and 100
                    // gives -1584.
                    val requiredMultiple = (textSizePx / (textWidthDp + captionWidthPx)).toFloat()
                    val idealMaximum = 4
                    if (requiredMultiple >= idealMaximum) { // penalize text that needs four or more times the available room
                        val partialScore = (-10 * min(requiredMultiple, 100f).toDouble().pow(1.1)).toInt()
                        finalScore += partialScore
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, partialScore, "tooBig")
                        }
                    }
                    // allowableMultiple is text over room. Above 0.8 the status loses 1500 per
                    // unit, so text that exactly fills the room loses 1500.
                    val allowableMultiple = (textHeightDp.toFloat() + captionHeightPx) / textSizePx
                    if (allowableMultiple > 0.8) {
                        val partialScore = (-1500 * allowableMultiple).toInt()
                        finalScore += partialScore
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, partialScore, "tooSmall")
                        }
                    }
                } else {
                    finalScore -= 10000
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, -10000, "noContent")
                    }
                }
            } else {
                val overlayTitle: String? = feedItem.strippedTitle
                val originalText: String? = feedItem.primaryItem.plainText
                // Image items shrink the usable height for double-chin attribution and for each
                // estimated line of overlay title and text. The image's aspect is then scored
                // against what remains, and full bleed adds 250 and gives back 54 dp.
                if (feedItem.isImage()) {
                    if (feedItem.hasDoubleChinAttribution()) {
                        contentHeightScaled -= (90 * density).toInt()
                    }
                    if (overlayTitle != null) {
                        val textSizeResId: Int
                        val isTablet = FlipboardManager.instance.isTabletDevice
                        textSizeResId = if (isTablet) AppResources.app_android_ResIds.imageTitleTextSizeTablet else AppResources.app_android_ResIds.captionTextSize
                        val textSize = resources.getDimensionPixelSize(textSizeResId)
                        // 540 px of width at 36 px text fits 27 glyphs a line, so a 60-character
                        // title takes 3 lines and removes 108 px.
                        val glyphsPerLine = (contentWidthScaled * Group.HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textSize).toInt()
                        val lineCount = ceil(overlayTitle.length.toFloat() / glyphsPerLine).toInt()
                        contentHeightScaled -= lineCount * textSize
                    }
                    if (originalText != null) {
                        val textSize = resources.getDimensionPixelSize(AppResources.app_android_ResIds.imageTextSize)
                        val glyphsPerLine = (contentWidthScaled * Group.HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textSize).toInt()
                        val lineCount = ceil(originalText.length.toFloat() / glyphsPerLine).toInt()
                        contentHeightScaled -= lineCount * textSize
                    }
                    if (fullFeedItemBleed && feedItem.canShowFullBleedImage(itemWidth, itemHeight)) {
                        finalScore += 250
                        contentHeightScaled += (54 * density).toInt()
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, 250, "full")
                        }
                    }
                    finalScore += imageAspectScore(feedItem, contentWidthScaled, contentHeightScaled, stringBuilder)
                } else if (feedItem.isPost()) {
                    val image: Image? = feedItem.availableImage
                    // Post scoring estimates the title and excerpt as area-like products and adds
                    // room for any image. It then compares these with the visible content area.
                    finalScore += 150
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, 150, "post-base")
                    }
                    if (fullFeedItemBleed && feedItem.canShowFullBleedImage(itemWidth, itemHeight)) {
                        finalScore += 100
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, 100, "full")
                        }
                    }
                    var titleHeightPx = 0
                    var titleWidthPx = 0
                    if (overlayTitle != null) {
                        val titleSize = (resources.getDimensionPixelSize(AppResources.app_android_ResIds.postTitleTextSize) / density).toInt()
                        val titleSizeId: Int
                        val isTablet = FlipboardManager.instance.isTabletDevice
                        titleSizeId = if (isTablet) AppResources.app_android_ResIds.postTitleLineHeightTablet else AppResources.app_android_ResIds.postTitleLineHeightPhone
                        val titleLineHeight = (resources.getDimensionPixelSize(titleSizeId) / density).toInt()
                        val availableWidth = contentWidthPx * Group.HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
                        // The title height uses the title text size and the title width uses the
                        // title line height, each with glyphs per line from 1.8 times the width.
                        val glyphsPerLine = (availableWidth / titleSize).toInt()
                        val lineCount = ceil(overlayTitle.length.toFloat() / glyphsPerLine).toInt()
                        val widthF = contentWidthPx.toFloat()
                        titleHeightPx = (lineCount * widthF * titleSize * displayMetrics.scaledDensity / density).toInt()
                        val titleGlyphsPerLine = (availableWidth / titleLineHeight).toInt()
                        val titleLineCount = ceil(overlayTitle.length.toFloat() / titleGlyphsPerLine).toInt()
                        titleWidthPx = (widthF * titleLineCount * titleLineHeight * displayMetrics.scaledDensity / density).toInt()
                    }
                    val text: String? = feedItem.strippedExcerptText ?: originalText
                    var textHeightPx = 0
                    var textWidthPx = 0
                    if (text != null) {
                        val textLineHeight = (resources.getDimensionPixelSize(AppResources.app_android_ResIds.excerptTextSize) / density).toInt()
                        val availableWidth = contentWidthPx * Group.HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
                        val glyphsPerLine = (availableWidth / textLineHeight).toInt()
                        val lineCount = ceil(text.length.toFloat() / glyphsPerLine).toInt()
                        val widthF = contentWidthPx.toFloat()
                        textHeightPx = (lineCount * widthF * textLineHeight * displayMetrics.scaledDensity / density).toInt()

                        val glyphSize = (resources.getDimensionPixelSize(AppResources.app_android_ResIds.excerptLineHeight) / density).toInt()
                        val glyphWidthPerLine = (availableWidth / glyphSize).toInt()
                        // The excerpt's width estimate uses the smaller of a line cap and the
                        // glyphs per line. The cap is 2 on a phone with an image and 5 otherwise.
                        val maxLines = if (!FlipboardManager.instance.isTabletDevice && image != null) {
                            2
                        } else {
                            5
                        }
                        val glyphLineCount = min(maxLines, glyphWidthPerLine).toFloat()
                        textWidthPx = (glyphLineCount * glyphSize * widthF * displayMetrics.scaledDensity / density).toInt()
                    }
                    textHeightPx = textHeightPx + titleHeightPx
                    textWidthPx = textWidthPx + titleWidthPx
                    if (image != null && image.hasValidDimensions()) {
                        // An image counts only above prominence 0.25, after any section override,
                        // and then adds at least 240000 to the text height.
                        if (prominence > Group.MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
                            val guessImageWidth = min(contentWidthScaled, image.original_width * 2 /* in case of retina screens */)
                            val guessImageHeight = guessImageWidth.toDouble() * (guessImageWidth / image.original_width * image.original_height)
                            textHeightPx += max((guessImageHeight / density / density).toInt(), 240000)
                        }
                    }
                    // A separate primary item shown at prominence 0.5 or more takes attribution
                    // room, as double-chin attribution does.
                    val isSecondaryItemShownProminently = prominence >= Group.MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION && feedItem.primaryItem !== feedItem

                    // if the view displays the attribution prominently, scale down height
                    var visibleHeight = contentHeightPx
                    var captionHeightPx = 0
                    var captionWidthPx = 0

                    // if we show the double chin attribution, heights move more
                    if (feedItem.hasDoubleChinAttribution() || isSecondaryItemShownProminently) {
                        // Only phones shrink visibleHeight: by 100 here, 80 more for double-chin
                        // attribution and 140 for non-blank service text, so 600 can drop to 280.
                        // Captions are likewise estimated only on phones.
                        if (FlipboardManager.instance.isPhone) {
                            visibleHeight -= 100
                            if (feedItem.hasDoubleChinAttribution()) visibleHeight -= 80
                            // if paragraph text is present, account for a row
                            if (feedItem.hasServiceItem() && originalText != null && !originalText.isBlank()) visibleHeight -= 140
                            val caption: String? = captionItem?.text
                            if (useCaptionText && caption != null) {
                                val dimensions = estimateTextSize(caption, contentWidthPx, AppResources.app_android_ResIds.captionTextSize, AppResources.app_android_ResIds.statusLineHeight)
                                captionHeightPx = dimensions.height
                                captionWidthPx = dimensions.width
                            }
                        }
                    }
                    // contentArea is the area-like room the text and image estimates are divided
                    // by.
                    val contentArea = (contentWidthPx * visibleHeight).toFloat()
                    val requiredScreens = (textHeightPx.toFloat() + captionWidthPx) / contentArea
                    // Sides over 1000 dp lose 100 per unit, so 1100 dp wide costs -10000.
                    if (contentWidthPx - 1000 > 0) { // not too wide
                        val partialScore = (-100 * (contentWidthPx - 1000))
                        finalScore += partialScore
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, partialScore, "tooWide(" + (contentWidthPx - 1000) + ")")
                        }
                    }
                    if (contentHeightPx - 1000 > 0) { // not too tall
                        val partialScore = (-100 * (contentHeightPx - 1000))
                        finalScore += partialScore
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, partialScore, "tooTall(" + (contentHeightPx - 1000) + ")")
                        }
                    }
                    // This early return must come before requiredScreens is used, because its
                    // contentArea divisor is zero or negative here.
                    if (visibleHeight <= 0) {
                        // no room left once the attribution is accounted for
                        finalScore -= 100000
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, -100000, "noHeight")
                        }
                        return finalScore
                    }
                    // Content needing a full screen or more returns at once, losing 500 per extra
                    // screen capped at 18: 2 screens give -500 and 19 or more give -9000. The
                    // too-small check below is then skipped.
                    if (requiredScreens >= 1) {
                        val partialScore = (-500 * min(requiredScreens - 1, 18f)).toInt()
                        finalScore += partialScore
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, partialScore, "tooBig($requiredScreens)")
                        }
                        return finalScore
                    }
                    // allowableMultiple adds a fixed image allowance, 87500 on tablets and 55000
                    // on phones, when the item has an image URL and prominence above 0.25.
                    val allowableMultiple = (textWidthPx.toFloat() + (if (feedItem.getImageUrl() != null && prominence > Group.MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) (if (FlipboardManager.instance.isTabletDevice) 87500 else 55000) else 0) + captionHeightPx) / contentArea
                    // From 0.5 the penalty is -100 / max(1.5 - 1.2m, 0.01): 0.5 gives -111, 1.0
                    // gives -333, and from about 1.24 on it is -10000.
                    if (allowableMultiple >= .5) {
                        val score = (-100 / max(1.5 - allowableMultiple * 1.2, 0.01)).toInt()
                        finalScore += score
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, score, "tooSmall($allowableMultiple)")
                        }
                    }
                } else if (feedItem.isVideo()) {
                    // Video, audio and section areas are plain SizeBounds checks. Each limit is
                    // capped at the content box in dp, so on a 360 dp wide screen a 450 maximum
                    // becomes 360.
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(325)
                    sizeSpec.setMinHeight(400)
                    sizeSpec.setMaxWidth(450)
                    sizeSpec.setMaxHeight(600)
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else if (feedItem.isAudio()) {
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(300)
                    sizeSpec.setMinHeight(450)
                    sizeSpec.setMaxWidth(450)
                    sizeSpec.setMaxHeight(600)
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else if (feedItem.isSection()) {
                    val standardLandscape = SizeBounds(contentWidthDp, contentHeightDp)
                    standardLandscape.setMinWidth(300)
                    standardLandscape.setMinHeight(if (FlipboardManager.instance.isTabletDevice) 500 else 450)
                    standardLandscape.setMaxWidth(450)
                    standardLandscape.setMaxHeight(600)
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, standardLandscape, stringBuilder, feedItem.type)
                } else if (feedItem.isNativeAd()) {
                    val adItem: Ad? = feedItem.getFlintAd()
                    // Native ads other than the magazine sub type get height bounds that follow
                    // the creative: width over image aspect, plus 150 to 300 and any text. A 300
                    // dp area with aspect 1.5 gives 200, so 350 to 500 with no text. A missing
                    // refersTo throws IllegalStateException.
                    if (adItem != null && "magazine" != adItem.sub_type) {
                        val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                        sizeSpec.setMinWidth(300)
                        sizeSpec.setMinHeight(305)
                        sizeSpec.setMaxWidth(450)
                        sizeSpec.setMaxHeight(450)
                        val contentItem = feedItem.refersTo ?: throw IllegalStateException("Missing content item for native ad")
                        val image: Image? = contentItem.availableImage
                        val text: String? = contentItem.strippedExcerptText ?: contentItem.subtitle
                        var textHeightPx = 0
                        if (text != null && !text.isEmpty()) {
                            val textSize = (resources.getDimensionPixelSize(AppResources.app_android_ResIds.excerptLineHeight) / density).toInt()
                            // Text height is lines times the excerpt line height, with glyphs per
                            // line from the 1.8 width factor.
                            val glyphsPerLine = (contentWidthPx * Group.HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textSize).toInt()
                            val lineCount = ceil(text.length.toFloat() / glyphsPerLine).toInt()
                            textHeightPx += textSize * lineCount
                        }
                        if (image != null && image.aspectRatio() > 0) {
                            val resultingHeight = (contentWidthPx / image.aspectRatio()).toInt()
                            sizeSpec.setMinHeight(resultingHeight + 150 + textHeightPx)
                            sizeSpec.setMaxHeight(resultingHeight + 300 + textHeightPx)
                        } else {
                            val mediaContent: MediaContent? = contentItem.getDfpMediaContent()
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                // A video creative reporting aspect 0 is treated as 1.77, so 300
                                // dp gives 169. Without an image or video, the default heights of
                                // 305 to 450 stay.
                                val resultingHeight = (contentWidthPx / if (mediaContent.getAspectRatio() == 0f) 1.77f else mediaContent.getAspectRatio()).toInt()
                                sizeSpec.setMinHeight(resultingHeight + 150 + textHeightPx)
                                sizeSpec.setMaxHeight(resultingHeight + 300 + textHeightPx)
                            }
                        }
                        finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                    } else {
                        val contentItem = feedItem.refersTo ?: throw IllegalStateException("Missing content item for native ad")
                        // Magazine ads, and items with no Ad, are scored as their content item.
                        // The recursive result replaces the score so far and then gains 100.
                        finalScore = itemScore(contentWidth, contentHeight, area, section, contentItem, isInPortraitMode, stringBuilder)
                        finalScore += 100
                        if (Group.DEBUG_SCORING) {
                            addReason(stringBuilder, 100, "native ad")
                        }

                        // Discourage native ads from being displayed if they are too small to read.
                        if (contentHeightPx < 290) {
                            // Below 290 dp of area height, 50 is lost per unit, so 250 costs
                            // -2000.
                            val partialScore = 50 * (contentHeightPx - 290)
                            finalScore += partialScore
                            if (Group.DEBUG_SCORING) {
                                addReason(stringBuilder, partialScore, "tooSmall nativeAd")
                            }
                        }
                    }
                } else if (feedItem.isRateMe()) {
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(360)
                    sizeSpec.setMinHeight(310)
                    sizeSpec.setMaxWidth(600)
                    sizeSpec.setMaxHeight(380)
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else if (feedItem.isVideoAd()) {
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(300)
                    sizeSpec.setMinHeight(450)
                    sizeSpec.setMaxWidth(450)
                    sizeSpec.setMaxHeight(600)
                    val vast = feedItem.VAST
                    if (vast != null) {
                        val videoUrls = vast.getMediaFiles()
                        // When the widest MP4 has dimensions, it sets the bounds: width 300 to 450
                        // capped at the area width, and height from the scaled video height to 150
                        // more. A 640 by 360 file in a 300 dp area gives heights 168 to 318.
                        val firstUrl: MediaFile? = videoUrls?.filterNotNull().selectWidestMp4()
                        if (firstUrl != null) {
                            if (firstUrl.width > 0 && firstUrl.height > 0) {
                                sizeSpec.setMinWidth(min(contentWidthPx, 300))
                                sizeSpec.setMaxWidth(min(contentWidthPx, 450))
                                sizeSpec.setMinHeight(firstUrl.height * contentWidthPx / firstUrl.width)
                                sizeSpec.setMaxHeight(firstUrl.height * contentWidthPx / firstUrl.width + 150)
                            }
                        }
                    }
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else if (feedItem.isMraidAd()) {
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(300)
                    sizeSpec.setMinHeight(300)
                    sizeSpec.setMaxWidth(360)
                    sizeSpec.setMaxHeight(350)
                    val size: AdSize? = feedItem.size
                    if (size != null) {
                        // A known MRAID size replaces the height bounds with its height plus 50 to
                        // 100, so a 250 ad gets 300 to 350.
                        sizeSpec.setMinHeight(size.height + 50)
                        sizeSpec.setMaxHeight(size.height + 100)
                    }
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else if (feedItem.isMraidAdx()) {
                    val sizeSpec = SizeBounds(contentWidthDp, contentHeightDp)
                    sizeSpec.setMinWidth(feedItem.getMinDfpAdWidth())
                    sizeSpec.setMinHeight(feedItem.getMinDfpAdHeight() + 50)
                    sizeSpec.setMaxWidth(feedItem.getMaxDfpAdWidth())
                    // The height bounds add 50 to the ad's minimum and maximum heights. Widths are
                    // taken as given, still capped at the content box.
                    val scrollViewInset = 50
                    sizeSpec.setMaxHeight(feedItem.getMaxDfpAdHeight() + scrollViewInset)
                    finalScore += sizeScore(contentWidthPx, contentHeightPx, sizeSpec, stringBuilder, feedItem.type)
                } else {
                    // Any other type loses 10000, on top of the room and round-up scores above.
                    finalScore -= 10000
                    if (Group.DEBUG_SCORING) {
                        addReason(stringBuilder, -10000, "unknown item type")
                    }
                }
            }
            return finalScore
        }

        /**
         * Holds height first, then width, in the order estimateTextSize passes them.
         */
        class Dimensions(val height: Int, val width: Int)
    }
}
