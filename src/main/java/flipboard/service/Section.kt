/*
 * Models one feed section: its table-of-contents descriptor, its loaded feed items, a chosen top
 * (TOC) item and cover item, sidebar groups, and a lazily loaded, change-tracked Meta record.
 * Items come from memory or from SectionCache through itemsStream and itemsObservable, and the
 * latter may also start a refresh through FeedSectionUpdater. Every assignment to items records
 * the replaced non-ad items, caches the new ones and recomputes author and cover state. Changes go
 * out through notifyObservers with an UpdateType, through the shared eventBus and through
 * changesObservable. saveSection writes metadata only while Meta.modified is set and writes items
 * only after setRefreshing(true), clearing each flag once done.
 */
package flipboard.service

import android.text.TextUtils
import android.util.Log
import app.core.R
import app.experiments.RemoteFlags
import app.experiments2.NglExperiment
import app.store.JsonHelper
import app.store.JsonModel
import app.util.ObservableModel
import app.util.UrlEncoder
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.rx.SectionItemsTransformer
import app.events.AdSubscriber
import app.events.SubjectHolder
import app.events.ValueHolder
import app.util.subscribeOnIo
import flipboard.gui.section.SectionMetricFormatter
import flipboard.io.SectionCache
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.toValidItem
import flipboard.util.FlipLog
import flipboard.util.isPremium
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.atomic.AtomicBoolean

class Section(val tocSection: TocSection) : ObservableModel<Section, Section.UpdateType, Any?>(), SectionLike {
    /**
     * Set by setRefreshing and cleared by saveSection or cancelRefresh; while true, saveSection
     * also writes the item list to SectionCache.
     */
    private var refreshing = false
    /**
     * Read only through isRefreshNeeded, where true makes itemsObservable request a refresh even
     * when a top item exists.
     */
    private var forceRefresh = false
    /**
     * Recomputed by computeSingleAuthor on each items assignment; exposed as isSingleAuthor.
     */
    private var singleAuthor = false
    /**
     * Together with isOwned this decides canFetchMore: once true, no further pages are requested.
     */
    var endOfList = false
    var contributors: MutableList<Commentary>? = null
    var tocLoaded = false
    /**
     * Row id used by getRowId and read back in fromDataHandle; 0 means no stored row, which hasId
     * and therefore isFollowing rely on.
     */
    var id = 0
    /**
     * Stored order of the section, filled from the "pos" column in fromDataHandle.
     */
    var position = 0
    private var style: String? = null
    /**
     * When set, remoteIdOrOverride returns it instead of the descriptor's remote id;
     * clearRemoteIdOverride resets it.
     */
    private var remoteIdOverride: String? = null
    var unreadCount = 0
    var pageToken: String? = null
    var cacheKey: String? = null
    var adMetrics: AdMetricValues? = null
    var extras: Map<String, Any>? = null
    var favoriteRemoteId: String? = null

    /** The id the server keeps this favorite under: the plain remote id a favorite came with. */
    val favoriteKey: String
        get() = favoriteRemoteId ?: remoteId
    /**
     * The setter replaces a group with its first child: a group G holding [A, B] stores A, while a
     * group with a null or empty item list stores G itself. Non-group values are stored as given.
     */
    var topItem: FeedItem? = null
        set(value) {
            field = value
            // for a group the first of its items becomes the top item
            if (value != null && value.isGroup()) {
                val firstItem = value.items?.firstOrNull()
                if (firstItem != null) {
                    field = firstItem
                }
            }
        }
    /**
     * Only computeSingleAuthor, assignCoverItem and clearContent change this, so a cover stays in
     * place when a new item list holds no valid cover.
     */
    var coverItem: FeedItem? = null
        private set
    var isHidden = false
    var isOwned = false
    var isTransient = false
        private set
    /**
     * Public flag with no logic here; callers set and read it directly.
     */
    var isUsingCache = false

    // items replaced by setItems, kept so that older references can still be resolved
    private var nonAdItems: Set<FeedItem> = emptySet()
    private var shareable = true
    /**
     * Holder for item-stream emissions; this class only exposes it and does not emit into it
     * itself.
     */
    val updates = SubjectHolder<Emission>()
    /**
     * Serialized so that emitChange may be called from any thread; subscribers see it only through
     * changesObservable.
     */
    private val sectionChangedSubject: Subject<SectionChange> = PublishSubject.create<SectionChange>().toSerialized()
    /**
     * Starts as an empty list, which getSidebarGroups treats like null and so reads the groups
     * from SectionCache on its first call.
     */
    private var sidebarGroups: List<SidebarGroup>? = ArrayList<SidebarGroup>(4)
    /**
     * Loaded on first access from SectionCache, or a fresh Meta when nothing is stored. Several
     * secondary constructors write to meta, so for them this load happens during construction.
     */
    val meta: Meta by lazy { SectionCache.loadMeta(this) ?: Meta() }
    /**
     * The setter first hands the outgoing list to addNonAdItems, so findItemByIdOrOriginal can
     * still resolve replaced items, then puts each new item into FeedItemCache, and only then
     * stores the list and recomputes singleAuthor and the cover item.
     */
    var items: List<FeedItem> = emptyList()
        set(value) {
            addNonAdItems(field)
            for (item in value) {
                FeedItemCache.put(this, item)
            }
            field = value
            computeSingleAuthor()
        }
    /**
     * Atomic so that setUpdating can compare and switch in one step and notify observers only on a
     * real change.
     */
    private val updating = AtomicBoolean()
    private var pickedItems: List<Any> = emptyList()

    init {
        // A section whose service is not given uses "flipboard" as the service.
        if (tocSection.service == null) {
            tocSection.service = "flipboard"
        }
    }

    /**
     * Sidebar "group" items that arrived before a group with their groupId exists;
     * handleSidebarItem applies them at the "EOS" item and then empties the list.
     */
    private val pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    /**
     * Builds the descriptor from plain values; the same text is written as both sectionTitle and
     * title, and a null service falls back to the default service.
     */
    constructor(
        sectionId: String,
        feedType: String?,
        title: String?,
        service: String?,
        imageUrl: String?,
        isPrivate: Boolean
    ) : this(TocSection(sectionId, feedType)) {
        tocSection.sectionTitle = title
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = imageUrl
        tocSection._private = isPrivate
        tocSection.service = service ?: "flipboard"
    }

    constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString(), item.feedType)) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.title
        tocSection.imageUrl = item.imageURL
        tocSection.service = item.service
    }

    /**
     * Writing meta.numbered here triggers the lazy meta load from SectionCache before the
     * constructor finishes.
     */
    constructor(item: ContentDrawerListItemSection) : this(TocSection(item.remoteid.toString())) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.sectionTitle ?: tocSection.title
        tocSection.imageUrl = item.imageURL
        tocSection._private = item._private
        meta.numbered = item.enumerated
        tocSection.service = item.service ?: "flipboard"
    }

    /**
     * remoteid!! throws when the link has no remote id; setting meta.canAddToFlipboard loads meta
     * from SectionCache during construction.
     */
    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid!!, link.feedType)) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.image = link.image
        tocSection._private = link._private
        tocSection.isFollowingAuthor = link.isFollowingAuthor
        tocSection.userid = link.userID
        tocSection.service = link.service
        meta.canAddToFlipboard = link.canAddToFlipboard
    }

    constructor(topicInfo: TopicInfo) : this(TocSection(topicInfo.remoteid, topicInfo.feedType)) {
        tocSection.title = topicInfo.title
        tocSection.sectionTitle = tocSection.title
        tocSection.service = topicInfo.service
    }

    /**
     * The caller supplies the already translated title; the service is always the default one and
     * the section is public.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid, frs.feedType)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = "flipboard"
        tocSection._private = false
    }

    /**
     * The service name doubles as the remote id, with an empty id when the service is null; the
     * title comes from the app's configured service of that name.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        tocSection.sectionTitle = FlipboardManager.instance.getConfigService(us.service).name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection._private = true
    }

    /**
     * The remote id is the profile section's remote id, else the user service's name, else the
     * account's service. The feed type is "profile" only when the user service is the default
     * service, so only then does isProfile hold.
     */
    constructor(account: Account) : this(
        TocSection(
            account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service,
            if (account.userService?.service == "flipboard") "profile" else null
        )
    ) {
        val userService = account.userService
        if (userService != null) {
            tocSection.service = userService.service
            tocSection.title = account.name
            tocSection.imageUrl = userService.profileImageUrl
            tocSection._private = true
            meta.sourceURL = userService.profileSection?.sourceURL
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.imageUrl
            tocSection._private = true
        }
    }

    /**
     * Wraps a single item as a private, owned and transient section: owned stops further page
     * fetches through canFetchMore, and transient stops refreshes in itemsObservable and following
     * in canFollow. item.id!! throws when the item has no id.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        items = mutableListOf(item)
        isOwned = true
        isTransient = true
    }

    /**
     * Builds a public section from a group item's children, with the image taken from the primary
     * item's author image.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(
        item.id!!,
        item.feedType,
        item.title,
        item.service,
        primaryItem.authorImage?.image,
        false
    ) {
        items = item.items?.let { ArrayList(it) } ?: emptyList()
        // The list copy is shallow, so children lacking a sourceURL get the parent's URL on the
        // same objects the parent item holds.
        items.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
        isOwned = true
        isTransient = true
    }

    private fun getUserStore(): UserSession = FlipboardManager.instance.user

    /**
     * A group is flattened into its children unless its franchise layout style is "carousel",
     * which stays one entry; a group with null children stays as itself.
     */
    private fun expandItems(item: FeedItem): List<FeedItem> {
        if (item.type == "group") {
            val preferredLayoutStyle = item.customizer?.customizations?.franchise?.preferredLayoutStyle
            if (preferredLayoutStyle != "carousel") {
                return item.items ?: listOf(item)
            }
        }
        return listOf(item)
    }

    /**
     * Search order: a group returns itself on an id match, else recurses into each child. A
     * non-group item is tried by its own id, its primary item, that primary item's original, then
     * its direct children (first match only, no deeper search), then the item an activity refers
     * to, then similar items.
     */
    private fun findItemRecursive(item: FeedItem, id: String): FeedItem? {
        if (item.isGroup()) {
            if (item.id == null || item.id != id) {
                var findItem: FeedItem? = null
                val subItems = item.items
                if (subItems != null) {
                    for (subItem in subItems) {
                        findItem = findItemRecursive(subItem, id)
                        if (findItem != null) {
                            return findItem
                        }
                    }
                }
                return findItem
            }
            return item
        }
        if (item.id != null && item.id == id) {
            return item
        }
        if (item.primaryItem.id != null && item.primaryItem.id == id) {
            return item.primaryItem
        }
        if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == id) {
            return item.primaryItem.findOriginal()
        }
        // When an item has children, the result of this one-level search is returned even when
        // null, so refersTo and similarItems are not consulted for it.
        if (!item.items.isNullOrEmpty()) {
            return item.items!!.asSequence().filter { it.id == id }.firstOrNull()
        }
        if (item.isActivityItem() && item.refersTo != null) {
            return findItemRecursive(item.refersTo!!, id)
        }
        return item.similarItems?.asSequence()?.filter { it.id == id }?.firstOrNull()
    }

    /**
     * Row id 0 is the unsaved default, so this holds only for sections read from the table.
     */
    private fun hasId() = id != 0

    /**
     * Authors are compared through each item's primary item. Items before the first named author
     * are skipped; after that, an item with no author or a different one ends the scan. Example:
     * [null, "a", "a"] keeps true, ["a", null] gives false, and an empty list gives true.
     */
    private fun computeSingleAuthor() {
        singleAuthor = true
        var sectionCover: FeedItem? = null
        var curAuthor: String? = null
        for (item in items) {
            // The first section-cover item that ActivityTypes accepts becomes the cover; later
            // covers are ignored.
            if (item.isSectionCover() && ActivityTypes.isValidCover(item) && sectionCover == null) {
                sectionCover = item
            }
            val primaryItem = item.primaryItem
            if (curAuthor == null && primaryItem.authorUsername != null) {
                curAuthor = primaryItem.authorUsername
                continue
            }
            if (curAuthor != null && (primaryItem.authorUsername == null || curAuthor != primaryItem.authorUsername)) {
                singleAuthor = false
                break
            }
        }
        // Without a new valid cover the previous coverItem is kept rather than cleared.
        if (sectionCover != null) {
            coverItem = sectionCover
        }
    }

    /**
     * Forces the item's type to section cover and fills a missing cover image from its available
     * image; coverItem changes only when the result passes ActivityTypes.isValidCover.
     */
    private fun assignCoverItem(item: FeedItem) {
        if (!item.isSectionCover()) {
            item.type = "sectionCover"
        }
        if (item.coverImage == null) {
            item.coverImage = item.availableImage
        }
        if (ActivityTypes.isValidCover(item)) {
            coverItem = item
        }
    }

    /**
     * Finds the first sidebar group with the item's groupId and replaces its items with the
     * item's; the impression value is overwritten only when the item carries one. Returns null
     * when no group matches, which handleSidebarItem uses to queue the item.
     */
    private fun updateSidebarGroup(item: FeedItem): SidebarGroup? {
        val group = sidebarGroups?.asSequence()?.filter { it.groupId == item.groupId }?.firstOrNull()
        if (group != null) {
            group.clearItems()
            group.addItems(item.items)
            item.impressionValue?.let { group.impressionValue = it }
            return group
        }
        return null
    }

    /**
     * Flattens one level (each top-level item's children, or the item itself), then scans forward
     * from just after the given item for the first item of the type that toValidItem accepts. An
     * item not in the list has index -1, so the scan starts at the first element.
     */
    fun findNextItemOfType(item: FeedItem, type: String): FeedItem? {
        val allItems: MutableList<FeedItem> = ArrayList()
        for (group in items) {
            val childItems = group.items ?: listOf(group)
            allItems.addAll(childItems)
        }
        val nextIndex = allItems.indexOf(item) + 1
        if (nextIndex < allItems.size) {
            val nextItemList = allItems.subList(nextIndex, allItems.size)
            for (nextItem in nextItemList) {
                if (nextItem.isType(type) && nextItem.toValidItem(false) != null) {
                    return nextItem
                }
            }
        }
        return null
    }

    /**
     * Same flattening as findNextItemOfType, scanning backwards from just before the given item;
     * an item at index 0 or not found yields null.
     */
    fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? {
        val allItems: MutableList<FeedItem> = ArrayList()
        for (group in items) {
            val childItems = group.items ?: listOf(group)
            allItems.addAll(childItems)
        }
        val curIndex = allItems.indexOf(item)
        if (curIndex > 0) {
            val prevItemList = allItems.subList(0, curIndex)
            for (prevItem in prevItemList.asReversed()) {
                if (prevItem.isType(type) && prevItem.toValidItem(false) != null) {
                    return prevItem
                }
            }
        }
        return null
    }

    val hasItems: Boolean
        get() = items.isNotEmpty()

    /**
     * getAndSet returns the old value, so IN_PROGRESS is sent only on a real change: false to true
     * notifies with true, and a second true notifies nothing.
     */
    fun setUpdating(updating: Boolean) {
        if (this.updating.getAndSet(updating) != updating) {
            notifyObservers(UpdateType.IN_PROGRESS, updating)
        }
    }

    /**
     * True when at least one item is not a section cover; a list holding only a cover counts as
     * empty here.
     */
    val hasNonCoverItems: Boolean
        get() = items.asSequence().filter { !it.isSectionCover() }.any()

    fun hasStyle(style: String): Boolean {
        return style == this.style
    }

    val isOwnedSection: Boolean
        get() = isOwnedFeed

    /**
     * Reads 0 when no time is stored; writing marks meta modified only when the value differs.
     */
    var lastUpdateTime: Long
        get() = meta.lastUpdateTime ?: 0L
        set(value) {
            meta.lastUpdateTime = value
        }

    /**
     * The local flag and one fixed remote id, the likes section, both veto sharing.
     */
    val isShareable: Boolean
        get() = shareable && remoteId != "auth/flipboard/curator%2Flikes"

    /**
     * An empty display name counts as missing, so the user name is used instead.
     */
    val authorName: String?
        get() = if (!TextUtils.isEmpty(meta.authorDisplayName)) meta.authorDisplayName else meta.authorUsername

    val isCuratedFeed: Boolean
        get() = isCoverStories || isBoard || isTopic

    fun setStyle(style: String?) {
        this.style = style
    }

    val userId: String?
        get() = tocSection.userid

    fun isOwnedBy(user: UserSession): Boolean {
        return isUserId(user.uid)
    }

    /**
     * Uses the descriptor's boardId if present; otherwise the remote id's text after the board
     * prefix, URL-encoded. substringAfter returns the whole remote id when that prefix is absent.
     */
    val boardId: String
        get() = tocSection.boardId ?: UrlEncoder.encode(tocSection.remoteid.substringAfter("auth/flipboard/board%2F"))

    /**
     * A null id or "0" never matches, so sections with an unknown owner are owned by nobody.
     */
    fun isUserId(userId: String?): Boolean {
        return userId != null && userId != "0" && userId == tocSection.userid
    }

    /**
     * Owned sections are built locally from given items, so they never page; other sections stop
     * once endOfList is set.
     */
    val canFetchMore: Boolean
        get() = !isOwned && !endOfList

    /**
     * A board counts as root only when its rootTopic equals the ROOT_TOPIC_NONE marker.
     */
    val isRootBoard: Boolean
        get() = tocSection.feedType == "board" && meta.rootTopic == Meta.ROOT_TOPIC_NONE

    /**
     * The content service in meta wins over the descriptor's service.
     */
    val serviceName: String
        get() = meta.contentService ?: serviceOrDefault

    val isFlipboardService: Boolean
        get() = serviceOrDefault == "flipboard"

    val isBlockedAuthor: Boolean
        get() = isProfile && tocSection.isBlockingAuthor

    val isBoard: Boolean
        get() = tocSection.feedType == "board"

    val isBundle: Boolean
        get() = tocSection.feedType == "bundle"

    fun setRemoteIdOverride(remoteIdOverride: String?) {
        this.remoteIdOverride = remoteIdOverride
    }

    /**
     * Emits Start, then MetadataProcessed, then one ItemEmission per item passed through
     * SectionItemsTransformer, then End, in that order because concat subscribes to each source
     * only after the previous one completes.
     */
    val itemsObservable: Observable<Emission>
        get() = Observable.concat(
            listOf<Observable<out Emission>>(
                Observable.just(Emission.Start(false)),
                Observable.just(Emission.MetadataProcessed(false)),
                itemsStream.map { itemsToEmit: List<FeedItem> ->
                    val item = topItem
                    if (item == null && items.isNotEmpty()) {
                        ensureTopItem()
                    }
                    // Transient sections are never refreshed from here, nor are any sections
                    // without a network connection.
                    val canRefresh = !isTransient && FlipboardManager.instance.ioClient.hasConnection()
                    // isRefreshNeeded is read after ensureTopItem has run, so a refresh is
                    // requested for a missing top item only when no item could be picked; the
                    // refresh runs while the current items are still emitted.
                    val needsRefresh = itemsToEmit.isEmpty() || isRefreshNeeded
                    if (canRefresh && needsRefresh) {
                        println("Refreshing feed (${itemsToEmit.isEmpty()}, ${isRefreshNeeded})")
                        FeedSectionUpdater.refreshSection(this@Section, true)
                    }
                    val emissions: MutableList<Emission.ItemEmission> = ArrayList(itemsToEmit.size)
                    for (feedItem in itemsToEmit) {
                        emissions.add(Emission.ItemEmission(false, feedItem))
                    }
                    emissions
                }.compose(SectionItemsTransformer()),
                Observable.just(Emission.End(false))
            )
        )

    val isCommunity: Boolean
        get() = tocSection.feedType == "community"

    val isCoverStories: Boolean
        get() = "auth/flipboard/coverstories" == tocSection.remoteid

    val feedType: String?
        get() = tocSection.feedType

    /**
     * Only profile sections can match, and an unset or "0" user id never does.
     */
    val isCurrentUserProfile: Boolean
        get() {
            if (isProfile) {
                val uid = FlipboardManager.instance.user.uid
                if (uid != null && uid != "0") {
                    return uid == tocSection.userid
                }
            }
            return false
        }

    fun isMuted(item: FeedItem): Boolean {
        return getUserStore().isItemHidden(item, isCuratedFeed)
    }

    val isOwnedFeed: Boolean
        get() = isOwned

    /**
     * Profiles of other services never have the sidebar and a private profile style always has it.
     * Otherwise a sidebar group must hold a render hint of style "profile" and type
     * "pageboxProfile", and the current user must not own the section.
     */
    val hasProfileSidebar: Boolean
        get() {
            if (!isFlipboardProfile) {
                return false
            }
            if (hasStyle("privateProfile")) {
                return true
            }
            val groups = sidebarGroups ?: emptyList()
            return groups.asSequence()
                .flatMap { it.renderHints.asSequence() }
                .filter {
                    it.style == "profile" && it.type == "pageboxProfile" &&
                            !isOwnedBy(FlipboardManager.instance.user)
                }
                .any()
        }

    val imageUrl: String?
        get() = tocSection.imageUrl

    /**
     * Picks the given item, or the first suitable item of a group, as the TOC item
     * unless it is muted.
     *
     * @return true if a TOC item was picked
     */
    fun pickTocItem(item: FeedItem?): Boolean {
        // Rejected before anything else: items without a type or id, section covers and sidebar
        // items.
        if (item?.type == null || item.isSectionCover() || item.isSidebar() || item.id == null) {
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "item is not valid for picking as tocItem: $item"
                )
            }
            return false
        }
        if (isMuted(item)) {
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "not picking item as toc item, is muted: $item"
                )
            }
            return false
        }
        // A group never becomes the top item itself; its children are tried in order and the first
        // one accepted has already been set as topItem by the recursive call.
        if (item.isGroup()) {
            var pickedItem: FeedItem? = null
            val subItems = item.items
            if (subItems != null) {
                for (subItem in subItems) {
                    if (pickTocItem(subItem)) {
                        pickedItem = subItem
                        break
                    }
                }
            }
            if (pickedItem == null) {
                return false
            }
        } else {
            // A single item qualifies only with a metric group or an image URL.
            if (SectionMetricFormatter.findGroup(item) == null && item.getImageUrl() == null) {
                return false
            }
            // The notification goes out only when the top item actually changes; picking the same
            // item again still returns true.
            val oldTocItem = topItem
            topItem = item
            if (oldTocItem == null || oldTocItem != item) {
                if (log.isEnabled) {
                    Log.d(
                        if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "NEW TOC ITEM for $remoteId: old=%${oldTocItem?.id} new=${item.id}"
                    )
                }
                notifyObservers(UpdateType.NEW_TOC_ITEM, topItem)
            }
        }
        return true
    }

    val isUpdating: Boolean
        get() = updating.get()

    val isFlipboardProfile: Boolean
        get() = isProfile && "flipboard" == serviceOrDefault

    /**
     * A stored row means the user follows the section; otherwise only the followed-author flag of
     * the descriptor counts.
     */
    val isFollowing: Boolean
        get() = hasId() || tocSection.isFollowingAuthor

    val isLikesSection: Boolean
        get() = remoteId.contains("flipboard/curator%2Flikes")

    /**
     * With items in memory the current list is emitted once and SectionCache is not read.
     */
    val itemsStream: Observable<List<FeedItem>>
        get() = if (items.isNotEmpty()) {
            Observable.just(items)
        } else {
            // Items read from the cache replace the in-memory list and clear isOwned, so the
            // section can fetch more pages again; a refresh that ended during the read keeps its items.
            SectionCache.observeItems(this).doOnNext {
                if (items.isEmpty()) {
                    items = it
                    isOwned = false
                }
            }
        }

    val isMagazine: Boolean
        get() = tocSection.feedType == "magazine"

    val isPrivate: Boolean
        get() = tocSection._private

    fun getCurrentSidebarGroups(): List<SidebarGroup>? = sidebarGroups

    val isProfile: Boolean
        get() = tocSection.feedType == "profile"

    val isPublicMagazine: Boolean
        get() = isMagazine && meta.magazineVisibility == "public"

    /**
     * Reads the groups on the computation scheduler and wraps the first metric of the given type
     * across all groups; the ValueHolder lets an absent metric still be emitted, since RxJava 3
     * does not allow null values.
     */
    fun observeMetric(type: String): Observable<ValueHolder<Metric?>> {
        return getSidebarGroups()
            .observeOnComputation()
            .map { groups ->
                val matchingMetric = groups.filter { it.metrics != null }
                    .flatMap { it.metrics!! }
                    .firstOrNull { it?.type == type }
                ValueHolder(matchingMetric)
            }
    }

    /**
     * A null link or a link without a remote id never matches.
     */
    fun matchesSectionLink(link: FeedSectionLink?): Boolean {
        return link?.remoteid?.let { matchesRemoteId(it) } ?: false
    }

    override fun getRowId(): Int {
        return id
    }

    /**
     * Searches from the last item backwards, so the newest page key wins; null when no item has
     * one.
     */
    val nextPageKey: String?
        get() = items.reversed().mapNotNull { it.nextPageKey }.firstOrNull()

    /**
     * Exact match, or an id without the "auth/" prefix matches the prefixed stored id: "x" matches
     * "auth/x". The reverse, a prefixed id against an unprefixed stored id, does not match.
     */
    fun matchesRemoteId(id: String): Boolean {
        val sameId = id == tocSection.remoteid
        return if (!sameId && !id.startsWith("auth/")) "auth/$id" == tocSection.remoteid else sameId
    }

    /**
     * With the experiment off no config is searched; otherwise the first config whose remote id
     * list holds this section's remote id is returned.
     */
    val nglFeedConfig: NglFeedConfig?
        get() {
            val configs = if (!NglExperiment.isNglEnabled) {
                emptyList()
            } else {
                ConfigLoader.getConfig().NGLFeedConfigs
            }
            for (config in configs) {
                if (config.remoteIds.contains(remoteId)) {
                    return config
                }
            }
            return null
        }

    val isSingleAuthor: Boolean
        get() = singleAuthor

    val noItemsText: String?
        get() = meta.noItemsText

    val isDynamicToday: Boolean
        get() = meta.dynamicFeed && tocSection.isTodayFeed

    val partnerId: String?
        get() = meta.partnerId

    val isTopic: Boolean
        get() = tocSection.feedType == "topic"

    val isVideoList: Boolean
        get() = remoteId.startsWith("flipboard/list%2Fvideos%2F")

    /**
     * Index in the list flattened by expandItems. If the item is not there, the first flattened
     * entry whose children hold it gives the index, for example a carousel group; -1 when neither
     * finds it.
     */
    fun indexOfItem(feedItem: FeedItem): Int {
        val flattenedItems: MutableList<FeedItem> = ArrayList()
        for (item in items) {
            flattenedItems.addAll(expandItems(item))
        }
        val index = flattenedItems.indexOf(feedItem)
        if (index >= 0) {
            return index
        }
        var groupIndex = 0
        for (item in flattenedItems) {
            if (item.items?.contains(feedItem) == true) {
                return groupIndex
            }
            groupIndex++
        }
        return -1
    }

    /**
     * none stops at the first item pickTocItem accepts, and that call has already set topItem.
     * With no acceptable item, including an empty list, topItem is cleared and NEW_TOC_ITEM is
     * sent with null each time.
     */
    fun ensureTopItem() {
        if (items.none { pickTocItem(it) }) {
            topItem = null
            notifyObservers(UpdateType.NEW_TOC_ITEM, null)
        }
    }

    /**
     * The descriptor's override wins; otherwise the user's stored state supplies it.
     */
    val prominenceOverrideType: String?
        get() = tocSection.prominenceOverrideType
            ?: FlipboardManager.instance.user.stateModel.state.data.prominenceOverrideType

    /**
     * Sidebar data arrives as a stream of items: "sidebar" replaces all groups and saves the
     * section, "group" fills an existing group or waits, and "EOS" ends the stream. Any other
     * sidebar type is ignored.
     */
    fun handleSidebarItem(item: FeedItem) {
        if (item.sidebarType == "sidebar") {
            val groups = item.groups
            sidebarGroups = if (groups != null) ArrayList(groups) else emptyList()
            meta.profileSectionLink = item.profileSectionLink
            saveSection()
        } else if (item.sidebarType == "group") {
            // items whose group does not exist yet wait for the end of the sidebar
            if (updateSidebarGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            // Queued items whose group still does not exist are dropped here, because
            // updateSidebarGroup returns null for them and the queue is then cleared.
            for (sidebarItem in pendingSidebarItems) {
                updateSidebarGroup(sidebarItem)
            }
            pendingSidebarItems.clear()
            notifyObservers(UpdateType.NEW_SIDEBAR_DATA, null)
            SectionCache.saveSidebar(this)
        }
    }

    /**
     * An existing cover takes the item as its main item and its cover image, then is run through
     * assignCoverItem again, which fills the image from the cover's available image when the item
     * had none.
     */
    fun updateCoverItem(item: FeedItem) {
        val cover = coverItem
        if (cover != null) {
            cover.mainItem = item
            cover.coverImage = item.coverImage
            assignCoverItem(cover)
        }
        // Setting refreshing first makes saveSection also write the item list to SectionCache.
        setRefreshing(true)
        saveSection()
        ensureTopItem()
        notifyObservers(UpdateType.NEW_TOC_ITEM, null)
        notifyObservers(UpdateType.END_UPDATE, true)
    }

    /**
     * Uses the magazine target from meta; the !! throws when meta has none.
     */
    fun removeContributor(
        contributorToRemove: Commentary,
        resultObserver: Flap.TypedResultObserver<Map<String, Any>>
    ) {
        removeContributorFromMagazine(meta.magazineTarget!!, contributorToRemove, resultObserver)
    }

    /**
     * On success the contributor leaves the local list before the caller is told and
     * CONTRIBUTORS_CHANGED is sent; on failure only the caller, if any, is told.
     */
    fun removeContributorFromMagazine(
        magazineTarget: String,
        contributorToRemove: Commentary,
        resultObserver: Flap.TypedResultObserver<Map<String, Any>>?
    ) {
        val observer = object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun notifySuccess(result: Map<String, Any>) {
                contributors?.remove(contributorToRemove)
                resultObserver?.notifySuccess(result)
                notifyObservers(UpdateType.CONTRIBUTORS_CHANGED, null)
            }

            override fun notifyFailure(msg: String) {
                resultObserver?.notifyFailure(msg)
            }
        }
        FlipboardManager.instance.flapClient.removeContributor(magazineTarget, contributorToRemove.userid, observer)
    }

    fun hasSameRemoteId(other: Section): Boolean {
        return tocSection.remoteid == other.tocSection.remoteid
    }

    /**
     * Synchronized because the items setter and other callers may add from different threads.
     * Items carrying an ad are skipped, and adding to a set collapses duplicates by equality.
     */
    @Synchronized
    fun addNonAdItems(addItems: List<FeedItem>) {
        if (addItems.isNotEmpty()) {
            nonAdItems = nonAdItems + addItems.filter { it.adHolder?.ad == null }
        }
    }

    val remoteId: String
        get() = tocSection.remoteid

    /**
     * Drops the refresh flag so a later saveSection will not write items, and writes the items now
     * with false as the second argument.
     */
    fun cancelRefresh() {
        refreshing = false
        SectionCache.saveItems(this, false)
    }

    /**
     * @return true if every item other than the section cover is muted
     */
    fun allItemsMuted(): Boolean {
        // Section covers are left out; a list holding no other item counts as not muted, so an
        // empty section returns false.
        val itemsToCheck: MutableList<FeedItem> = ArrayList()
        for (item in items) {
            if (!item.isSectionCover()) {
                itemsToCheck.add(item)
            }
        }
        if (itemsToCheck.isNotEmpty()) {
            for (item in itemsToCheck) {
                if (!isMuted(item)) {
                    return false
                }
            }
            return true
        }
        return false
    }

    val changesObservable: Observable<SectionChange>
        get() = sectionChangedSubject.hide()

    /**
     * Meta is saved only when a setter recorded a change. Items are written only while refreshing
     * is set, and the flag is then cleared, so a second call writes nothing.
     */
    fun saveSection(saveItems: Boolean = true) {
        if (meta.modified) {
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "save section $this"
                )
            }
            eventBus.emit(SectionEvent.Saved(this))
            // The save runs on the IO thread while modified is cleared at once, so changes made
            // before it runs are saved but no longer flagged.
            FlipboardManager.instance.runFunctionOnIoThread { getUserStore().saveSection(this) }
            meta.modified = false
        }
        // saveItems defaults to true and is passed on to SectionCache unchanged.
        if (refreshing) {
            SectionCache.saveItems(this, saveItems)
            refreshing = false
        }
    }

    /**
     * && binds tighter than ||: a magazine the user owns or has among their magazines, or a
     * community the user belongs to.
     */
    fun canEditBy(user: UserSession): Boolean {
        return isMagazine && (isOwnedBy(user) || user.findMagazineByRemoteId(remoteId) != null) ||
                isCommunity && meta.isMember
    }

    /**
     * Every listed condition must hold; for example an owned section, a contributed magazine, a
     * board or the cover stories section can never be followed.
     */
    fun canFollow(user: UserSession): Boolean {
        val isPrivateProfile = hasStyle("privateProfile")
        val isContributor = isMagazine && user.findMagazineByRemoteId(remoteId) != null
        return !isTransient && isShareable && meta.canAddToFlipboard && !isOwnedBy(user) && !isContributor &&
                !isPrivateProfile && !isBlockedAuthor && !isBoard && !isCoverStories
    }

    val serviceOrDefault: String
        get() = tocSection.service ?: "flipboard"

    fun emitChange(change: SectionChange) {
        sectionChangedSubject.onNext(change)
    }

    fun clearRemoteIdOverride() {
        remoteIdOverride = null
    }

    val isCoverStoriesSection: Boolean
        get() = isCoverStories

    /**
     * Any one condition suffices, including the remote flag alone, which makes every section
     * special.
     */
    val isSpecialView: Boolean
        get() = RemoteFlags.isBriefingPersistentVideoAds() || isBundle || isVideoList || isPremium() ||
                nglFeedConfig != null

    /**
     * A section with no top item always needs a refresh, whether or not forceRefresh is set.
     */
    val isRefreshNeeded: Boolean
        get() = forceRefresh || topItem == null

    /**
     * A null or empty list is read from SectionCache and stored; only the in-memory path is moved
     * to the main thread, while the cache path keeps the scheduler SectionCache uses.
     */
    fun getSidebarGroups(): Observable<List<SidebarGroup>> {
        val groups = sidebarGroups
        return if (groups == null || groups.isEmpty()) {
            SectionCache.observeSidebar(this).map { loadedGroups ->
                sidebarGroups = loadedGroups
                loadedGroups
            }
        } else {
            Observable.just<List<SidebarGroup>>(groups).observeOnMainThread()
        }
    }

    fun setAuthorBlocked(blocked: Boolean) {
        tocSection.isBlockingAuthor = blocked
    }

    override fun toString(): String {
        return "Section[id=$id, pos=$position: service=$serviceOrDefault, sectionId=$remoteId, remoteId=$remoteId, title=$displayTitle, " +
                "nitems=${items.size}, meta=$meta, observers=${observerCount()}]"
    }

    /**
     * Reads items from SectionCache synchronously when none are in memory, then picks a top item
     * if there is none; the assignment goes through the items setter.
     */
    fun getItemsOrLoad(): List<FeedItem> {
        if (items.isEmpty()) {
            items = SectionCache.readItems(this)
            if (topItem == null) {
                ensureTopItem()
            }
        }
        return items
    }

    /** The section's own title, as its table of contents entry has it. */
    val title: String?
        get() = tocSection.title

    /** The author's user name of a profile or magazine section. */
    val authorUsername: String?
        get() = meta.authorUsername

    /**
     * The cover stories section uses a localized resource string; others prefer title over
     * sectionTitle.
     */
    val displayTitle: String?
        get() = if (isCoverStories) {
            FlipboardManager.instance.appContext.getString(R.string.front_cover_title_v2)
        } else {
            tocSection.title ?: tocSection.sectionTitle
        }

    fun setRefreshing(refreshing: Boolean) {
        System.currentTimeMillis()
        this.refreshing = refreshing
    }

    /**
     * Does nothing while an update is in progress. The sidebar resets to an empty list so
     * getSidebarGroups reads the cache again, and ensureTopItem on the empty list clears topItem
     * and notifies.
     */
    fun clearContent() {
        if (!isUpdating) {
            items = emptyList()
            coverItem = null
            sidebarGroups = ArrayList<SidebarGroup>(4)
            ensureTopItem()
            SectionCache.clearSection(this)
        }
    }

    /**
     * Runs the request on the IO scheduler; only a successful response replaces contributors and
     * posts ContributorsLoaded on the shared eventBus, other responses change nothing.
     */
    fun fetchContributors() {
        val observable: Observable<ContributorsResponse> =
            FlipboardManager.instance.flapClient.network.magazineContributors(remoteId)
        observable.subscribeOnIo()
            .doOnNext { response: ContributorsResponse ->
                if (response.success) {
                    contributors = response.contributors
                    eventBus.emit(SectionEvent.ContributorsLoaded(this))
                }
            }
            .subscribe(AdSubscriber())
    }

    val sectionTocRef: TocSection
        get() = tocSection

    /**
     * Loads items if needed, then compares ids only among the children of each top-level item;
     * top-level items without children yield nothing.
     */
    fun findItemById(itemId: String): FeedItem? {
        getItemsOrLoad()
        return items.asSequence()
            .flatMap { it.items?.asSequence() ?: emptySequence() }
            .filter { it.id == itemId }
            .firstOrNull()
    }

    val topicImage: Image?
        get() = meta.topicImage

    fun setForceRefresh(forceRefresh: Boolean) {
        this.forceRefresh = forceRefresh
    }

    /**
     * Resolves an item by id among the current and previously replaced items,
     * falling back to the item cache.
     */
    fun findItemByIdOrOriginal(id: String?): FeedItem? {
        if (id == null) {
            return null
        }
        getItemsOrLoad()
        // Current items are searched before replaced non-ad items, so a live copy wins over an
        // older one with the same id.
        val item = (items.asSequence() + nonAdItems.asSequence())
            .mapNotNull { findItemRecursive(it, id) }
            .firstOrNull()
        return item ?: FeedItemCache.get(remoteId, id)
    }

    /**
     * Used where a request must address the override when one is set.
     */
    val remoteIdOrOverride: String
        get() = remoteIdOverride ?: tocSection.remoteid

    fun noOp(value: Boolean) {}

    /**
     * Table name paired with getRowId; fromDataHandle reads rows of this table back.
     */
    override fun getTableName(): String {
        return "sections"
    }

    fun persist() {
        saveSection()
    }

    /**
     * Posted on the companion's eventBus, which all sections share, so each event carries its
     * section.
     */
    sealed class SectionEvent(val section: Section) {
        class ContributorsLoaded(section: Section) : SectionEvent(section)
        class Saved(section: Section) : SectionEvent(section)
        class Changed(section: Section) : SectionEvent(section)
        class NoNewItems(section: Section) : SectionEvent(section)
    }

    /**
     * Items of the item stream; isLoadMore separates a later page from the first load, and Message
     * is always a first-load emission.
     */
    sealed class Emission(val isLoadMore: Boolean) {
        class Empty(isLoadMore: Boolean) : Emission(isLoadMore)
        class Refreshing(isLoadMore: Boolean) : Emission(isLoadMore)
        class Start(isLoadMore: Boolean) : Emission(isLoadMore)
        class MetadataProcessed(isLoadMore: Boolean) : Emission(isLoadMore)
        class ItemEmission(isLoadMore: Boolean, val item: FeedItem) : Emission(isLoadMore)
        class End(isLoadMore: Boolean) : Emission(isLoadMore)
        class Failure(isLoadMore: Boolean, val throwable: Throwable?) : Emission(isLoadMore)
        class Message(val text: String?) : Emission(false)
    }

    /**
     * Sent through emitChange and read through changesObservable.
     */
    sealed class SectionChange {
        class InviteAccepted(val invite: Invite) : SectionChange()
    }

    /**
     * Each setter marks modified only when the value really changes, and saveSection saves meta
     * only while modified is set. Some setters also ignore null (or 0), so those fields cannot be
     * cleared through their setter.
     */
    class Meta : JsonModel() {
        var adHints: AdHints? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * A null value is ignored, so an existing name survives updates that lack one.
         */
        var authorDisplayName: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingCategoryId: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingSectionImageUrl: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var dynamicFeed: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var ecommerceCheckoutURL: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * 0 is ignored like null elsewhere, so the stored time can only move to another non-zero
         * value.
         */
        var lastShownFollowDiscoveryTimeMillis: Long = 0L
            set(value) {
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }
        var lastUpdateTime: Long? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastHeadAvatarLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Marked transient so serializers that skip transient fields leave it out of the stored
         * meta; it only tracks unsaved changes in memory.
         */
        @Transient
        var modified: Boolean = false
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var reason: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var reasonSimple: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var sourceURL: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var sponsoredAuthor: Author? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var videoIcon: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canAddToFlipboard: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canShare: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var isMember: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        companion object {
            /**
             * Compared against rootTopic by isRootBoard.
             */
            const val ROOT_TOPIC_NONE = "no_root_topic-bag_board"
        }
    }

    /**
     * isEndMessage is true only for END_UPDATE and EXCEPTION, the types that end an update.
     */
    enum class UpdateType(val isEndMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        ACCEPT_INVITE(false),
        CONTRIBUTORS_CHANGED(false)
    }

    companion object {
        /**
         * Chosen once, when the companion is first initialized, from the config's
         * group-notification switch; later config changes do not alter it.
         */
        @JvmField
        val NOTIFICATIONS_REMOTE_ID: String = if (ConfigLoader.getConfig().enableGroupNotification) {
            "auth/flipboard/curator%2Fnotifications%2Fgroup"
        } else {
            "auth/flipboard/curator%2Fnotifications"
        }
        private val log = FlipLog.getLogger("section")
        /**
         * Shared by all sections; each event names its own section.
         */
        val eventBus = SubjectHolder<SectionEvent>()

        /**
         * Returns the user's existing section for the remote id, else builds one from the link
         * without an image and registers it as pending with the user.
         */
        fun getOrCreate(sectionLink: ValidSectionLink): Section {
            val user = FlipboardManager.instance.user
            var section = user.findSectionByRemoteId(sectionLink.remoteId)
            if (section == null) {
                section = Section(
                    sectionLink.remoteId,
                    sectionLink.feedType,
                    sectionLink.title,
                    sectionLink.service,
                    null,
                    sectionLink.isPrivate
                )
                user.addPendingSection(section)
            }
            return section
        }

        /**
         * Rebuilds a section from a table row: the "descriptor" blob is parsed as TocSection, then
         * "pos" and "id" are copied in. A missing blob gives null, and any parse error is logged
         * and also gives null.
         */
        @JvmStatic
        fun fromDataHandle(dh: TableTransaction): Section? {
            val bytes = dh.getBlob("descriptor")
            if (bytes != null) {
                try {
                    // The cast throws when the parsed remote id is null, and the catch below turns
                    // that into a null result.
                    val tocSection = JsonHelper.fromBytes(bytes, TocSection::class.java)?.also {
                        // a descriptor without a remote id is rejected
                        it.remoteid as String
                    }
                    if (tocSection != null) {
                        val section = Section(tocSection)
                        section.position = dh.getInt("pos")
                        section.id = dh.getInt("id")
                        return section
                    }
                } catch (e: Exception) {
                    FlipLog.main.errorThrowable(e)
                }
            }
            return null
        }

        /**
         * Both ids are given the "auth/" prefix when missing before comparing, so the match is
         * symmetric: "x" and "auth/x" match either way round.
         */
        fun remoteIdsMatch(firstRemoteId: String, secondRemoteId: String): Boolean {
            return (if (!firstRemoteId.startsWith("auth/")) "auth/$firstRemoteId" else firstRemoteId) ==
                    (if (!secondRemoteId.startsWith("auth/")) "auth/$secondRemoteId" else secondRemoteId)
        }
    }

    /** The section is of a service the user has no account on yet, so it asks the user to sign in. */
    val isNotLoggedInState: Boolean
        get() = serviceName != "flipboard" && !FlipboardManager.instance.user.hasAccount(serviceName)

    /** The title to show where space is short: the display title. */
    val shortTitle: String?
        get() = displayTitle

    /** Set when the user should be offered to customize this section, e.g. a board just made from a topic. */
    var isCustomizationNeeded: Boolean = false

    /**
     * Same as assigning isCustomizationNeeded directly.
     */
    fun setNeedsCustomization(needed: Boolean) {
        isCustomizationNeeded = needed
    }

    /** The item a link asked to show once this section's items arrive. */
    var pendingItemId: String? = null
}
