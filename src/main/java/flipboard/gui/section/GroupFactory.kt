/*
 * Builds the Groups that become a section's pages by choosing a page template for the next run of
 * feed items. layoutItems is the main entry point. It first honours a template forced through
 * showTemplatePicker, then the numbered template, then single-item groups for albums and section
 * covers. Otherwise it calls chooseBestGroup, which scores each template from filterTemplates,
 * penalises repeats of recent pages' template types and looks one page ahead. layoutItems returns
 * the group plus the flattened items it placed, so callers can drop them from their pending list;
 * createFranchiseGroups relies on this to split a franchise item into several groups. The sidebar
 * list passed in shrinks as inline modules are used.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import app.AppResources
import app.util.DisplayUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.lazyInteger
import flipboard.gui.section.Group.PageType as Type
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.ActivityTypes
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.FlipLog

/**
 * Creates the Groups that make up the pages of a section.
 */
object GroupFactory {
    /**
     * Template chosen in showTemplatePicker. While it is non-null, layoutItems uses it for every
     * page it has enough items for, bypassing all scoring. It is held in this object, so it lasts
     * as long as the process.
     */
    var forcedTemplate: SectionPageTemplate? = null
    private val log = FlipLog.getLogger("templates")

    /**
     * Backup template used for single-item groups (ads, albums, section covers, follow discovery)
     * and as the fallback when no template is chosen.
     */
    @JvmField
    val defaultTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate

    fun getDefaultTemplate(): SectionPageTemplate = defaultTemplate
    /**
     * Assigned once in init: tablets pick between two numbered layouts by a boolean resource, and
     * phones reuse defaultTemplate.
     */
    val numberedTemplate: SectionPageTemplate
    /**
     * Delegate from lazyInteger over the column-count resource; columnCount below reads through
     * it.
     */
    private val columnCountValue = FlipboardManager.instance.let {
        it.resources.lazyInteger(AppResources.ResIds.columnCount)
    }

    init {
        numberedTemplate = if (FlipboardManager.instance.isTabletDevice) {
            if (FlipboardManager.instance.resources.getBoolean(AppResources.BoolResIds.useMostEmailedNumberedTemplate)) {
                SectionPageTemplates.nytMostEmailedTemplate
            } else {
                SectionPageTemplates.doubleTeamTemplate
            }
        } else {
            defaultTemplate
        }
    }

    /**
     * Subtracted from the page height in layoutItems before templates are fitted.
     */
    private val columnCount by columnCountValue

    /**
     * The main logger uses the bare app tag; any other logger gets the tag followed by ": " and
     * its name, e.g. "<tag>: templates".
     */
    private fun tagFor(logger: FlipLog): String =
        if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name

    /**
     * Wraps the discovery items in one synthetic follow_discovery FeedItem that keeps the feed
     * type, insert index and id the caller gives, so they occupy a single regular page.
     */
    @JvmStatic
    fun createFollowDiscoveryGroup(section: Section, itemType: String, items: List<FeedItem>?, itemInsertIndex: Int, itemId: String): Group {
        val followDiscoveryItem = FeedItem().apply {
            type = "follow_discovery"
            this.feedType = itemType
            this.items = items
            this.itemInsertIndex = itemInsertIndex
            this.id = itemId
        }
        return Group(section, defaultTemplate, followDiscoveryItem, Type.REGULAR)
    }

    /**
     * Builds a page for an ad from a placeholder image item tagged with the section's service; the
     * AdHolder goes to the Group constructor.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdHolder): Group {
        val adItem = FeedItem().apply {
            type = "image"
            service = section.serviceOrDefault
        }
        return Group(section, defaultTemplate, adItem, ad)
    }

    /**
     * Single-item regular page with the default template, for an item the caller already has.
     */
    @JvmStatic
    fun createItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Type.REGULAR)
    }

    /**
     * Picks the best template group to use given the preceding groups in the current page stack and how many locations and how much content
     * we currently have left to fill.
     */
    @Suppress("NAME_SHADOWING")
    private fun chooseBestGroup(
            section: Section,
            items: List<FeedItem>,
            precedingGroups: List<Group>,
            sidebarGroups: MutableList<SidebarGroup>,
            width: Int,
            height: Int,
            portrait: Boolean,
            lookAheadPages: Int,
            preserveItemOrderStrictly: Boolean
    ): Group? {
        var sidebarGroup: SidebarGroup? = null
        var eduModule = false
        val templates = filterTemplates(section, precedingGroups)
        // Zero-based index of the page being built; for example, 3 preceding groups means page 3.
        val pageNumber = precedingGroups.size
        // Takes the first sidebar group, in list order, that is inline, has pagebox hints for this
        // page or an earlier one, and either has items or is an edu module. eduModule ends up
        // describing that chosen candidate.
        for (candidate in sidebarGroups) {
            if (sidebarGroup != null) {
                // quit the loop
                break
            }
            val pageboxHints = candidate.pageboxHints
            // only interested in inline modules at the current or earlier page
            if (pageboxHints != null && pageboxHints.pageIndex <= pageNumber) {
                if (candidate.showInline) {
                    eduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                    if (candidate.hasItems() || eduModule) {
                        // only use an edu module or a module that has items
                        sidebarGroup = candidate
                    }
                }
            }
        }
        var bestGroup: Group? = null
        if (sidebarGroup != null && eduModule) {
            // an edu module gets a group of its own
            bestGroup = Group(section, sidebarGroup)
        } else {
            // Penalty weights by distance back: entry 0 applies to the previous page, entry 1 to
            // the one before it. The walk below stops when the depth reaches the array length, so
            // phones compare three pages back (50, 15, 5) and tablets four (500, 100, 120, 400).
            val referenceStackDepth = if (FlipboardManager.instance.isTabletDevice) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)
            templates@ for (currentTemplate in templates) {
                if (currentTemplate.numberOfItems > items.size) {
                    if (log.isEnabled) {
                        Log.d(tagFor(log), "Can't try " + currentTemplate.name + ", not enough items")
                    }
                    continue
                } else {
                    val maxFrequency = currentTemplate.maxFrequency
                    if (maxFrequency > 0) {
                        // Enforces maxFrequency. spacing is ceil(1/maxFrequency) capped at size-1,
                        // and the range covers the last spacing-1 groups. For example, if
                        // ceil(1/maxFrequency) is 4 and there are 10 preceding groups, groups 9, 8
                        // and 7 are checked. With two or fewer preceding groups the range is empty
                        // and nothing is excluded.
                        val spacing = kotlin.math.min(Math.ceil((1f / maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                        val recentGroups = ((precedingGroups.size - 1) downTo (precedingGroups.size - spacing + 1)).map {
                            precedingGroups[it]
                        }

                        if (recentGroups.isNotEmpty() && recentGroups.any { it.template === currentTemplate }) {
                            if (log.isEnabled) {
                                Log.d(tagFor(log), "Can't try " + currentTemplate.name + ", it was excluded because it was overused")
                            }
                            continue@templates
                        }
                    }
                    // Group does the actual item placement and the initial scoring for this
                    // template.
                    val candidateGroup = Group(section, currentTemplate, items, sidebarGroup, portrait, width, height, preserveItemOrderStrictly)
                    if (log.isEnabled) {
                        Log.d(tagFor(log), "Trying " + currentTemplate.name + " with " + items.size + " items left. Initial score is " + candidateGroup.score)
                    }
                    // Walks preceding groups newest first; stackDepth is 1 for the last page. Each
                    // matching pair of template types costs weight/types.size. For example, on a
                    // phone, a two-type template sharing one type with the previous page loses
                    // 50/2 = 25.
                    var i = precedingGroups.size
                    while (--i >= 0) {
                        val previousGroup = precedingGroups[i]
                        val stackDepth = precedingGroups.size - i
                        if (stackDepth == referenceStackDepth.size) {
                            break
                        }
                        for (newType in currentTemplate.types) {
                            for (previousType in previousGroup.template.types) {
                                if (newType == previousType) {
                                    // types match, lower the score
                                    candidateGroup.score = candidateGroup.score - referenceStackDepth[stackDepth - 1] / currentTemplate.types.size
                                }
                            }
                        }
                    }
                    // One-page look-ahead: scores the best next page built from the items this
                    // candidate leaves, with the candidate appended as a preceding group, and adds
                    // that score, so a template that strands awkward leftovers ranks lower.
                    if (lookAheadPages > 0) {
                        if (log.isEnabled) {
                            Log.d(tagFor(log), "Score for " + currentTemplate.name + " without looking ahead: " + candidateGroup.score)
                        }
                        // Copy, so the caller's list keeps every item; the look-ahead sees only
                        // what this candidate leaves.
                        val remainingTempItems = ArrayList(items)
                        // remove items already used
                        remainingTempItems.removeAll(candidateGroup.items)

                        val tempPrecedingGroups = ArrayList<Group>(precedingGroups.size + 1)
                        tempPrecedingGroups.addAll(precedingGroups)
                        tempPrecedingGroups.add(candidateGroup)

                        // Copied because the nested chooseBestGroup removes any sidebar group it
                        // picks from the list it receives, and the caller's list must stay
                        // untouched for the real layout.
                        val tempSidebarGroups = ArrayList(sidebarGroups)
                        candidateGroup.pagebox?.let {
                            // We can't use this sidebar group in the subsequent calls
                            tempSidebarGroups.remove(it)
                        }
                        if (log.isEnabled) {
                            Log.d(tagFor(log), "Looking ahead $lookAheadPages pages")
                        }
                        // layoutItems passes 1, so this nested call gets 0 and does not look any
                        // further.
                        val tempBestGroup = chooseBestGroup(section, remainingTempItems, tempPrecedingGroups, tempSidebarGroups, width, height, portrait, lookAheadPages - 1, preserveItemOrderStrictly)

                        if (tempBestGroup != null) {
                            candidateGroup.score = candidateGroup.score + tempBestGroup.score
                            if (log.isEnabled) {
                                Log.d(tagFor(log), "Score for " + currentTemplate.name + " after looking ahead: " + candidateGroup.score)
                            }
                        } else if (log.isEnabled) {
                            Log.d(tagFor(log), "Nothing to look ahead to for " + currentTemplate.name)
                        }
                    }

                    // Highest score wins; on a tie, the earlier template in filterTemplates' order
                    // is kept.
                    if (bestGroup === null || bestGroup.score < candidateGroup.score) {
                        bestGroup = candidateGroup
                    }
                }
            }
        }

        // This mutates the caller's list, so later pages won't offer the same module again.
        if (sidebarGroup != null) {
            // the chosen sidebar group is used up either way
            sidebarGroups.remove(sidebarGroup)
        }

        return bestGroup
    }

    /**
     * Lays out the next page from the pending items and returns the group together with the
     * flattened items it placed. The second value is what callers remove from their pending list,
     * as createFranchiseGroups does. pageboxes may lose the inline module this page uses.
     */
    @JvmStatic
    fun layoutItems(
            section: Section,
            items: List<FeedItem>,
            precedingGroups: List<Group>,
            pageboxes: MutableList<SidebarGroup>,
            width: Int,
            height: Int,
            preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // With no items there is no page, and the placed list is empty.
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                CrashReporter.reportException(IllegalStateException("Brand safety checks caused potential section loading issue"),
                        "There are ${items.size} non-brand safe items. Section EOF: ${section.isOwnedFeed}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, listOf())
        }

        var newGroup: Group? = null
        // The height passed on to Group is reduced by the column count.
        val adjustedHeight = height - columnCount
        // Orientation comes from the app resources' current configuration, not from width and
        // height.
        val isInPortraitOrientation = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // A template forced from the template picker takes precedence
        if (forcedTemplate != null && forcedTemplate!!.numberOfItems <= items.size) {
            // Forced layouts return here, so they get no display numbering, no fallback and no
            // debug scoring.
            newGroup = Group(section, forcedTemplate!!, items, null, isInPortraitOrientation,
                        width, adjustedHeight, preserveItemOrderStrictly)
            // The returned item list is flattened, so "list" items come with the items they refer
            // to.
            return Pair(newGroup, GroupItemFlattener.invoke(newGroup))
        }

        if (section.meta.numbered) {
            // Numbered sections use the numbered template.
            newGroup = Group(section, numberedTemplate, items, null, isInPortraitOrientation, width, adjustedHeight, preserveItemOrderStrictly)
        } else {
            val firstItem = items[0]
            // Albums and section covers always take a page to themselves, ignoring the remaining
            // items.
            if (firstItem.isAlbum() || firstItem.isSectionCover()) {
                newGroup = Group(section, defaultTemplate, firstItem, Type.REGULAR)
            }
            if (newGroup == null) {
                // Looks ahead one page; pageboxes is passed through, so a used inline module is
                // removed from the caller's list.
                newGroup = chooseBestGroup(section, items, precedingGroups, pageboxes, width, adjustedHeight, isInPortraitOrientation, 1, preserveItemOrderStrictly)
            }
        }
        /*
         * Update display numbers, continuing from the last numbered preceding group.
         */
        if (newGroup != null) {
            // Finds the nearest preceding group with a display number and computes its last number
            // as first + size - 1. For example, a group starting at 4 with 3 items ends at 6, so
            // the new group starts at 7. With no numbered predecessor, the new group starts at 1.
            var i = precedingGroups.size - 1
            var lastItemDisplayNumber = 0
            while (i >= 0 && lastItemDisplayNumber == 0) {
                val precedingGroup = precedingGroups[i]
                if (precedingGroup.firstItemDisplayNumber > 0) {
                    lastItemDisplayNumber = precedingGroup.firstItemDisplayNumber +
                            if (precedingGroup.items.size > 0) precedingGroup.items.size - 1 else 0
                }
                i--
            }
            newGroup.firstItemDisplayNumber = lastItemDisplayNumber + 1
        }
        // chooseBestGroup can return null when no template passes the item-count and frequency
        // checks. In that case the first item gets a page of its own with the default template,
        // and this page gets no display number.
        val group = newGroup ?: Group(section, defaultTemplate, items.first(), Type.REGULAR)
        val groupItems = GroupItemFlattener.invoke(group)
        // Debug only: recomputes each item's score against the template area at the same index,
        // collecting the scoring reasons in sb.
        if (log.isEnabled) {
            val contentWidth = DisplayUtil.getContentWidth()
            val contentHeight = DisplayUtil.getContentHeight()
            val areas = group.template.getAreas(isInPortraitOrientation)
            if (log.isEnabled) {
                Log.d(tagFor(log), "template: " + group.template.name + " - " + group.template.description)
            }
            for (i in 0 until group.items.size) {
                val sb = StringBuilder()
                val item = group.items[i]
                val score = Group.itemScore(contentWidth, contentHeight, areas[i], section, item, isInPortraitOrientation, sb)
                if (log.isEnabled) {
                    Log.d(tagFor(log), "item score: " + item.hashCode() + ", " + score + ", " +
                            item.type + ", " + item.id + ", " + item.title + ", " + sb)
                }
            }
            if (log.isEnabled) {
                Log.d(tagFor(log), "group score: " + group.score)
            }
        }
        return Pair(group, groupItems)
    }

    /**
     * Splits one franchise item's children into as many groups as needed. Each group is tagged
     * with a FranchiseMeta carrying the franchise title, the detail-section link, its index and
     * the total count.
     */
    @JvmStatic
    fun createFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        val franchiseGroups = ArrayList<Group>()

        // Holds only the items the user hasn't muted. Muted items are left out, but every child
        // still gets its parentGroup set.
        val unSectionDisplayableItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        // Muted children are dropped. In a likes franchise on the Flipboard service, activity
        // items whose userid matches the section's user are replaced by the item ActivityTypes
        // derives from them, or kept as they are if none is derived.
        franchiseItem.items?.forEach { item ->
            if (section.isMuted(item)) {
                // not added to the franchise groups
            } else if ("likes" == franchiseItem.groupType && item.isActivityItem() && section.isFlipboardService && section.isUserId(item.userid)) {
                val activityItem = ActivityTypes.itemFromActivity(item)
                unSectionDisplayableItems.add(activityItem ?: item)
            } else {
                unSectionDisplayableItems.add(item)
            }
            item.parentGroup = franchiseItem
        }

        var index = 0
        // Repeats until every remaining child is placed; each pass either consumes the whole list
        // or removes what layoutItems placed.
        while (unSectionDisplayableItems.isNotEmpty()) {
            // The layout style hint picks a fixed template. equalStack also needs all remaining
            // children to be videos, and each style needs at least as many children as its
            // template holds. The styles are checked in this order, so the first match wins.
            val preferredEqualStack = ("equalStack" == franchiseItem.groupRenderHints?.preferredLayoutStyle)
            val createEqualStackFranchiseStackedGroup =
                    preferredEqualStack && unSectionDisplayableItems.all { it.isVideo() } &&
                    unSectionDisplayableItems.size >= SectionPageTemplates.partyOf3Template.numberOfItems

            // also ensure that enough cover items are available
            val createThreeUpFranchiseStackedGroup = "threeUpCover" == franchiseItem.groupRenderHints?.preferredLayoutStyle &&
                    unSectionDisplayableItems.size >= SectionPageTemplates.homeFeedCoverTemplate.numberOfItems
            val createFourUpFranchiseStackedGroup = "fourUpGrid" == franchiseItem.groupRenderHints?.preferredLayoutStyle &&
                    unSectionDisplayableItems.size >= SectionPageTemplates.getPillarsTemplate().numberOfItems

            val newGroup: Group? =
                    when {
                        createEqualStackFranchiseStackedGroup -> {
                            // Placed in portrait with strict item order; the list is then cleared,
                            // which ends the loop after this group.
                            val equalStackGroup = Group(section, SectionPageTemplates.partyOf3Template, unSectionDisplayableItems, null,
                                    true, width, height, true)
                            unSectionDisplayableItems.clear()
                            equalStackGroup
                        }
                        createThreeUpFranchiseStackedGroup -> {
                            val threeUp = Group(section, SectionPageTemplates.homeFeedCoverTemplate, unSectionDisplayableItems, null,
                                    true, width, height, true)
                            unSectionDisplayableItems.clear()
                            threeUp
                        }
                        createFourUpFranchiseStackedGroup -> {
                            val fourUp = Group(section, SectionPageTemplates.getPillarsTemplate(), unSectionDisplayableItems, null,
                                    true, width, height, true)
                            unSectionDisplayableItems.clear()
                            fourUp
                        }
                        else -> {
                            // Otherwise the regular page logic runs with no sidebar modules and
                            // strict ordering. precedingGroups is the caller's list on every pass;
                            // groups built here are not added to it.
                            val result = layoutItems(section, unSectionDisplayableItems, precedingGroups, mutableListOf(),
                                    width, height, true)
                            // Removing the flattened list also removes the referred items that
                            // were placed together with a list item.
                            unSectionDisplayableItems.removeAll(result.second)
                            result.first
                        }
                    }

            if (newGroup != null) {
                // The index counts only groups actually created, starting at 0.
                val newMeta = FranchiseMeta(franchiseItem)
                newMeta.title = franchiseItem.title
                val sectionLink = franchiseItem.getDetailSectionLink()
                if (sectionLink != null) {
                    newMeta.remoteId = sectionLink.remoteid
                    newMeta.sectionTitle = sectionLink.title
                }
                newMeta.index = index
                index++
                newGroup.franchiseMeta = newMeta
                // Null when the franchise has no ad holder or no ad.
                newGroup.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                franchiseGroups.add(newGroup)
            }
        }
        // The total count is known only after the loop, so it is filled in here for every group.
        for (group in franchiseGroups) {
            group.franchiseMeta?.totalCount = franchiseGroups.size
        }
        return franchiseGroups
    }

    /**
     * Returns the templates usable for the next page. On the first page (no preceding groups),
     * only templates allowed as a first page are kept, judged with the nytimes/ft flag. On
     * tablets, for those two services, the default template is removed as well.
     */
    private fun filterTemplates(section: Section, groups: List<Group>): List<SectionPageTemplate> {
        val isServiceNYT = section.serviceName == "nytimes" || section.serviceName == "ft"
        val needsFewerNewsTemplates = isServiceNYT && FlipboardManager.instance.isTabletDevice
        val allTemplates = FlipboardManager.instance.sectionPageTemplates
        val isFirstPage = groups.isEmpty()

        var tempTemplates: MutableList<SectionPageTemplate> = ArrayList()

        // Keep only the templates allowed on the current page
        for (template in allTemplates) {
            if (!(isFirstPage && !template.isAllowedAsFirstPage(isServiceNYT))) {
                tempTemplates.add(template)
            }
        }

        if (needsFewerNewsTemplates) {
            // Exclude the default template
            tempTemplates = tempTemplates.filter { template -> !(needsFewerNewsTemplates && template === defaultTemplate) }
                    .toMutableList()
        }

        return tempTemplates
    }

    /**
     * Group built only from the LOADING page type.
     */
    fun createLoadingGroup(): Group = Group(Type.LOADING)

    /**
     * Expands "list" items into themselves and the items they refer to, so callers that remove
     * the placed items remove the list item too.
     */
    private object GroupItemFlattener : Function1<Group, List<FeedItem>> {
        // Keeps group order. A list item is followed by its referredByItems, or stands alone when
        // that is null.
        override fun invoke(group: Group): List<FeedItem> {
            val groupItems = mutableListOf<FeedItem>()
            for (item in group.items) {
                if (item.isType("list")) {
                    groupItems.add(item)
                    item.referredByItems?.let {
                        groupItems.addAll(it)
                    }
                } else {
                    groupItems.add(item)
                }
            }
            return groupItems
        }
    }

    /**
     * Group built only from the NO_CONTENT page type.
     */
    fun createNoContentGroup(): Group = Group(Type.NO_CONTENT)

    /**
     * Debug dialog listing "(Not forced)" followed by every template name. A choice sets
     * forcedTemplate for later layoutItems calls and passes the chosen text to onSelected.
     */
    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val options = ArrayList<String>()
        options.add("(Not forced)")
        options.addAll(FlipboardManager.instance.sectionPageTemplates.map(SectionPageTemplate::name))
        val optionsArray = options.toTypedArray()
        val dialog = MaterialAlertDialogBuilder(context)
                .setTitle("Force section template\n(applies until app killed)")
                .setItems(optionsArray) { _, pos ->
                    val text = optionsArray[pos]
                    // Picking "(Not forced)" clears the override; any other name is looked up with
                    // findTemplateByName.
                    forcedTemplate = if (text == "(Not forced)") null
                                     else FlipboardManager.instance.findTemplateByName(text)

                    onSelected.invoke(text)
                }
        dialog.show()

    }
}
