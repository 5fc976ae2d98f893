package flipboard.service

import app.experiments.ExperimentManager
import app.util.UrlEncoder
import app.toolbox.applyNetworkSchedulers
import app.util.isNotNullOrEmpty
import app.events.AdSubscriber
import app.toolbox.startsWith
import app.util.subscribeOnIo
import app.util.toNullIfBlank
import app.store.JsonHelper

import flipboard.io.SectionCache
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.NativeAdHelper
import flipboard.util.CrashReporter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.Predicate

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap

import javax.net.ssl.SSLException

/**
 * Contains methods for updating [Section] objects.
 */
internal object FeedSectionUpdater {

    private val log = FlipLog.getLogger("updateFeed")
    private val formUrlEncodedType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()

    /**
     * Only used to tag log lines, so request IDs stay apart within one process; the starting value
     * has no effect on the requests themselves.
     */
    private var updateCounter: Long = 1337

    /**
     * Sends a call to the feed refresh service to refresh the contents of the given [sectionsToUpdate].
     *
     * This method will bail out if the mobile data setting is set to on-demand and [wasAutoRefresh] is true.
     *
     * The method will also bail out if none of the given sections should be updated.
     *
     * @param sectionsToUpdate the sections to refresh
     * @param wasAutoRefresh true if this refresh is happening automatically
     * @param fetchSize the item count, or -1 for getting the default count
     * @param abbreviateMissingSections sections whose IDs are passed along with the refresh request
     * @param extraParams any additional request parameters that should be included in this refresh request
     * @param onRefreshStarted an observer that is added to each section that is included in this refresh request
     * @param refreshObserver an observer that receives the refreshed sections whenever a section's update has finished
     * @param useSynchronousCaching true if the refresh should be counted as in progress by the network state while
     * it runs
     *
     * @return true if the refresh request was sent out, false otherwise
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        fetchSize: Int = -1,
        abbreviateMissingSections: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        onRefreshStarted: app.util.Observer<Section, Section.UpdateType, Any?>? = null,
        refreshObserver: Observer<List<Section>>? = null,
        useSynchronousCaching: Boolean = false
    ): Boolean {
        // An ID is taken even for refreshes that end early, so the BEGIN and END log lines of
        // every call can be matched up.
        val updateCount = nextRequestId()
        if (log.isEnabled) {
            log.debug("[$updateCount] >> REFRESH BEGIN")
        }

        if (wasAutoRefresh && FlipboardManager.instance.ioClient.isOnDemandMode()) {
            if (log.isEnabled) {
                log.debug("[$updateCount] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            }
            // The observer is completed even when nothing is sent, so a caller waiting on it is
            // never left hanging.
            refreshObserver?.onComplete()
            return false
        }

        val userSession = FlipboardManager.instance.user
        val sectionsToRefresh = ArrayList<Section>()
        for (section in sectionsToUpdate) {
            if (shouldUpdateSection(updateCount, userSession, section, loadMore = false)) {
                sectionsToRefresh.add(section)
            }
        }

        if (sectionsToRefresh.isEmpty()) {
            if (log.isEnabled) {
                log.debug("[$updateCount] << REFRESH END (no sections to refresh)")
            }
            // No section passed the checks in shouldUpdateSection; the observer still completes,
            // and no section is marked as updating.
            refreshObserver?.onComplete()
            return false
        }

        // Start updating each section and add it to the update API call.
        val sectionsById = sectionsToRefresh.associateBy(Section::remoteIdOrOverride)
        val sectionIds = sectionsById.keys.joinToString(",")
        // A negative fetchSize falls back to the configured count, while 0 is passed on as is and
        // also turns off lastUpdated, persisting and the no-new-items event below.
        val initialFetchSize = if (fetchSize >= 0) fetchSize else getInitialItemCount()
        // Stays null when no list is given, as opposed to an empty string for an empty list.
        val missingSectionIds = abbreviateMissingSections?.joinToString(",") { it.remoteId }

        // Abbreviated feed items match previously fetched items, these are replaced with the existing items.
        val abbreviatedItems = LinkedHashMap<String, FeedItem>()

        for (section in sectionsById.values) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, " +
                    "limit: $initialFetchSize, remote ID: ${section.remoteIdOrOverride}")
            }

            if (onRefreshStarted != null) {
                section.addObserver(onRefreshStarted)
            }
            // Setting the updating flag here makes shouldUpdateSection skip these sections for any
            // overlapping refresh until doFinally clears it.
            section.isUsingCache = false
            section.setUpdating(true)

            // Build a map of id->item with the existing items in this section.
            val existingItems = section.items.filter { it.id != null }.take(initialFetchSize)
            for (item in existingItems) {
                // When two sections hold the same ID, the later one overwrites it, so an
                // abbreviated entry resolves to one shared instance.
                abbreviatedItems[item.id!!] = item
            }
        }

        // Build the request body from the IDs and hash codes of the existing items.
        val body: ByteArray = if (!abbreviatedItems.isEmpty()) {
            // Each entry is the ID followed by the hash as an unsigned 32-bit number, so a hash of
            // -1 is written as 4294967295. The result reads "item=a1&item=b2". The IDs are not
            // URL-encoded here.
            abbreviatedItems.values.joinToString("&item=", "item=") { it.id + (it.hashCode.toLong() and 0xffffffffL) }.toByteArray()
        } else ByteArray(0)

        val requestBody = body.toRequestBody(formUrlEncodedType)
        val results = UpdateResults()
        val flapClient = FlipboardManager.instance.flapClient

        // Post refresh call and map response stream to feed item observable.
        val responseResult = flapClient.network.refreshFeeds(sectionIds, wasAutoRefresh, initialFetchSize, missingSectionIds, extraParams, requestBody)
        // publish() turns the chain into a single shared subscription. The network call is made
        // once, only at connect(), and every per-section subscriber sees the same items.
        val responseItems = responseResult.applyNetworkSchedulers()
            .flatMap { responseBody -> responseBody.toFeedItemObservable() }
            .map { item ->
                val itemId = item.id
                // An item with an ID but no type is abbreviated: the server says it hasn't
                // changed, so the cached instance is reused with the new sectionID. This lookup
                // must run before isItemProcessable, which drops items without a type.
                if (itemId != null && item.type == null) {
                    val abbreviatedItem = abbreviatedItems[itemId]
                    if (abbreviatedItem != null) {
                        abbreviatedItem.sectionID = item.sectionID
                        abbreviatedItem
                    } else {
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     couldn't find existing item match for abbreviated item ($itemId)")
                        }
                        // An abbreviated item with no match keeps a null type, so the filter below
                        // drops it.
                        item
                    }
                } else item
            }
            .filter { isItemProcessable(updateCount, it) }
            .doOnSubscribe {
                if (useSynchronousCaching) {
                    // Each increment here is matched by the decrement in doFinally, which runs on
                    // completion, error and dispose alike.
                    FlipboardManager.instance.ioClient.backgroundRequestCount.incrementAndGet()
                }
            }
            .takeUntil(Predicate { processResetUser(updateCount, it) })
            .filter { !processUserMetadata(updateCount, userSession, it, results) }
            .doOnComplete {
                // Runs only on normal completion, after every metadata item has filled in results.
                applyUserStateRevision(updateCount, userSession, results)
            }
            .doFinally {
                if (log.isEnabled) {
                    log.debug("[$updateCount] << REFRESH END (all section refreshes completed!)")
                }
                // Runs once for the whole shared stream, not once per section.
                userSession.scheduleSyncIfPending()
                if (useSynchronousCaching) {
                    FlipboardManager.instance.ioClient.backgroundRequestCount.decrementAndGet()
                }
            }
            .publish()

        // Each section only receives the items that belong to it.
        for ((key, section) in sectionsById) {
            // The item list is captured before any response arrives, so doOnComplete can tell
            // whether the refresh brought anything new.
            val previousItems = section.items
            // The new item list starts empty and replaces section.items only when the
            // end-of-stream meta item arrives. If it never arrives, the old items stay.
            val progress = FeedItemBatch(ArrayList(initialFetchSize), true)
            var isFirstItem = true
            responseItems
                .filter { it.sectionID == key }
                .doOnSubscribe {
                    if (log.isEnabled) {
                        log.debug("[$updateCount]     [${section.displayTitle}] FETCH_TRIGGERED")
                    }
                    // Runs for each section when connect() subscribes upstream, before any item
                    // has been read.
                    section.updates.emit(Section.Emission.Refreshing(false))
                }
                .doOnNext {
                    if (isFirstItem) {
                        isFirstItem = false
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                        }
                        // A response that carries items clears the end-of-feed mark, so load-more
                        // becomes possible again until an end-of-stream item sets it once more.
                        section.isOwned = false
                        section.endOfList = false
                        section.updates.emit(Section.Emission.Start(false))
                    }
                }
                .doOnNext { item ->
                    onSectionItem(updateCount, userSession, item, section, false, !wasAutoRefresh && initialFetchSize > 0, progress)
                }
                .doOnComplete {
                    if (initialFetchSize > 0) {
                        section.lastUpdateTime = System.currentTimeMillis()
                        section.persist()
                        // Counts as no new items when the refreshed list is a prefix of the old
                        // one, for example old [a,b,c] and new [a,b].
                        if (!wasAutoRefresh && section.items == previousItems.take(section.items.size)) {
                            Section.eventBus.emit(Section.SectionEvent.NoNewItems(section))
                        }
                    }
                }
                .doOnError { t ->
                    if (!FlipboardManager.instance.ioClient.hasConnection()) {
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=" +
                                "${FlipboardManager.instance.ioClient.isNetworkActive}, paused=${FlipboardManager.instance.ioClient.isSuspended})")
                        }
                    } else {
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] EXCEPTION %-e", t)
                        }
                        // Failures caused by network errors are only reported when the config asks for it.
                        if (ConfigSettingAccessor.getConfigSetting().getLogUpdateFeedFailuresCausedByNetworkErrors() || !isNetworkFailure(t)) {
                            CrashReporter.reportException(IllegalStateException("Feed refresh failed", t),
                                "wasAutoRefresh=$wasAutoRefresh\nlimit=$initialFetchSize\nsectionId=${section.remoteId}\nupdateId=$key\nsectionUpdateIds=$sectionIds")
                        }
                    }
                    section.notifyObservers(Section.UpdateType.EXCEPTION, t)
                    section.notifyObservers(Section.UpdateType.END_UPDATE, true)
                    section.updates.emit(Section.Emission.Failure(false, t))
                    // Setting endEmitted here stops doFinally from sending a second END_UPDATE
                    // after a failure.
                    progress.endEmitted = true
                }
                .doFinally {
                    section.clearRemoteIdOverride()
                    section.setUpdating(false)
                    // endEmitted is also set after an end-of-stream item has already sent End, so
                    // End goes out exactly once per section.
                    if (!progress.endEmitted) {
                        section.notifyObservers(Section.UpdateType.END_UPDATE, true)
                        section.updates.emit(Section.Emission.End(false))
                        progress.endEmitted = true
                    }
                    // With several sections this is called once per section, so the observer gets
                    // onNext and onComplete more than once.
                    refreshObserver?.onNext(sectionsToRefresh)
                    refreshObserver?.onComplete()
                }
                .subscribe(AdSubscriber())
        }

        // Must come after all per-section subscriptions; items sent before a subscriber attaches
        // would be lost to it.
        responseItems.connect()
        return true
    }

    /**
     * Refreshes a single [section].
     *
     * @see [refreshSections].
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSection(
        section: Section,
        wasAutoRefresh: Boolean,
        fetchSize: Int = -1,
        abbreviateMissingSections: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        useSynchronousCaching: Boolean = false
    ): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, fetchSize, abbreviateMissingSections, extraParams,
            useSynchronousCaching = useSynchronousCaching)
    }

    /**
     * Loads the next page of items for the given [section].
     *
     * @param section the section to load more items for
     * @param nextPageKey the page key of the next page; nothing is loaded if it is null or blank
     */
    @JvmStatic
    @JvmOverloads
    fun loadMore(section: Section, nextPageKey: String? = section.nextPageKey) {
        val updateCount = nextRequestId()
        if (log.isEnabled) {
            log.debug("[$updateCount] >> LOAD-MORE BEGIN")
        }

        val userSession = FlipboardManager.instance.user

        // Checked before shouldUpdateSection, so an aborted call never marks the section as
        // updating.
        if (nextPageKey.isNullOrBlank()) {
            if (log.isEnabled) {
                log.debug("[$updateCount] << LOAD-MORE END (aborted, pageKey is null or blank)")
            }
            return
        } else if (section.isHidden) {
            if (log.isEnabled) {
                log.debug("[$updateCount] << LOAD-MORE END (aborted, section refresh is required by server)")
            }
            return
        }

        if (shouldUpdateSection(updateCount, userSession, section, true)) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] loading more for section, pageKey: $nextPageKey, remote ID: ${section.remoteIdOrOverride}")
            }

            section.isUsingCache = false
            section.setUpdating(true)

            val fetchCount = getLoadMoreItemCount()

            // The page key is sent URL-encoded.
            val encodedNextPageKey = UrlEncoder.encode(nextPageKey)
            val results = UpdateResults()

            // Load-more starts from a copy of the current items, so new items are appended. A
            // refresh builds its list from scratch instead.
            val refreshProgress = FeedItemBatch(section.items.toMutableList(), false)

            // Run request and map to flat items.
            val flapClient = FlipboardManager.instance.flapClient

            val responseObservable = flapClient.network.loadMoreForFeed(section.remoteIdOrOverride, fetchCount, encodedNextPageKey)
            // Load-more skips the abbreviated-item mapping, because nothing is sent in a request
            // body to be abbreviated against.
            var isFirstItem = true
            responseObservable.applyNetworkSchedulers()
                .flatMap { responseBody -> responseBody.toFeedItemObservable() }
                .filter { isItemProcessable(updateCount, it) }
                .takeUntil(Predicate { processResetUser(updateCount, it) })
                .filter { !processUserMetadata(updateCount, userSession, it, results) }
                .doOnSubscribe {
                    if (log.isEnabled) {
                        log.debug("[$updateCount]     [${section.displayTitle}] FETCH_TRIGGERED")
                    }
                    section.updates.emit(Section.Emission.Refreshing(true))
                }
                .doOnNext {
                    if (isFirstItem) {
                        isFirstItem = false
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                        }
                        section.updates.emit(Section.Emission.Start(true))
                    }
                }
                .doOnNext { item ->
                    onSectionItem(updateCount, userSession, item, section, true, false, refreshProgress)
                }
                .doOnComplete {
                    applyUserStateRevision(updateCount, userSession, results)
                }
                .doOnError { t ->
                    if (!FlipboardManager.instance.ioClient.hasConnection()) {
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=" +
                                "${FlipboardManager.instance.ioClient.isNetworkActive}, paused=${FlipboardManager.instance.ioClient.isSuspended})")
                        }
                    } else {
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] EXCEPTION %-e", t)
                        }
                        // Failures caused by network errors are only reported when the config asks for it.
                        if (ConfigSettingAccessor.getConfigSetting().getLogUpdateFeedFailuresCausedByNetworkErrors() || !isNetworkFailure(t)) {
                            CrashReporter.reportException(IllegalStateException("Feed load-more failed", t),
                                "limit=$fetchCount\npageKey=$encodedNextPageKey\nsectionId=${section.remoteId}")
                        }
                    }
                    section.notifyObservers(Section.UpdateType.EXCEPTION, t)
                    section.notifyObservers(Section.UpdateType.END_UPDATE, false)
                    section.updates.emit(Section.Emission.Failure(true, t))
                    refreshProgress.endEmitted = true
                }
                .doFinally {
                    section.clearRemoteIdOverride()
                    section.setUpdating(false)
                    userSession.scheduleSyncIfPending()
                    if (log.isEnabled) {
                        log.debug("[$updateCount] << LOAD-MORE END (section load-more completed!)")
                    }
                    if (!refreshProgress.endEmitted) {
                        section.notifyObservers(Section.UpdateType.END_UPDATE, false)
                        section.updates.emit(Section.Emission.End(true))
                        refreshProgress.endEmitted = true
                    }
                }
                .subscribe(AdSubscriber())
        } else {
            if (log.isEnabled) {
                log.debug("[$updateCount] << LOAD-MORE END (no sections to load more)")
            }
        }
    }

    /**
     * Returns true if the given [section] should be updated. This is false when:
     * - The section is synthetically created on the client.
     * - The section is already being updated by another ongoing request.
     * - The method is used for loading more items ([loadMore] is true) and the end of the feed was already reached.
     * - The user is not logged in to the service account associated with the section.
     *
     * @param updateCount the update request ID; used for logging
     * @param section the section to evaluate
     * @param loadMore whether or not this update request is for a loadMore request or not
     *
     * @return true if the section should be updated when using the given parameters
     */
    private fun shouldUpdateSection(updateCount: Long, userSession: UserSession, section: Section, loadMore: Boolean): Boolean {
        if (section.isTransient) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] skipping section " +
                    "(section is synthetically created on the client; it should never be updated)")
            }
        } else if (section.isUpdating) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] skipping section "+
                    "(another update request for this section is already in progress)")
            }
        } else if (loadMore && section.isOwnedSection) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] skipping section " +
                    "(trying to load more items, but already reached end of feed)")
            }
            // Only this branch resets isUsingCache; the other skip branches leave the section
            // unchanged.
            section.isUsingCache = false
        } else if (FlipboardManager.instance.requiresServiceAccount(section.remoteId) && !userSession.isLoggedInToService(section.remoteId)) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] skipping section (not logged in to section's service account)")
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Checks if the given [item] is a resetUser meta item and reset the user if needed.
     *
     * @return true if the user was reset, otherwise false
     */
    private fun processResetUser(updateCount: Long, item: FeedItem): Boolean {
        // The type is checked by prefix, so any meta subtype carrying this action resets the user.
        val isResetUser = item.type.startsWith("meta") && item.action == "resetUser"
        if (isResetUser) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     resetting user")
            }
            FlipboardManager.instance.onUserReset()
        }
        return isResetUser
    }

    /**
     * Applies what was discovered about the user state while processing the current response: either a new user state
     * revision or a new user ID.
     */
    private fun applyUserStateRevision(updateCount: Long, userSession: UserSession, info: UpdateResults) {
        // Zero means no revision was found. A new revision takes priority over a new user ID.
        if (info.discoveredNewRevision != 0) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     checking for new user state revision")
            }
            userSession.onRevisionMismatch(info.discoveredNewRevision)

        } else if (info.foundNewUserId && userSession.hasUid()) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     updating to new user ID in user state")
            }
            userSession.applyStateChange(null)
        }
    }

    /**
     * Converts a [ResponseBody] object to an [Observable] that continuously reads out items from its byte stream until
     * the stream is exhausted.
     *
     * @return an [Observable] that wraps multiple [FeedItem]s from the given [ResponseBody]
     */
    private fun ResponseBody.toFeedItemObservable(): Observable<FeedItem> {
        // Items are read lazily as the body streams in, so sections can show items before the
        // download is done.
        val iterator = JsonHelper.streamObjects(byteStream(), FeedItem::class.java)
        // subscribeOnIo keeps the blocking reads of the stream off the calling thread.
        return Observable.create(ItemIteratorSource(iterator)).subscribeOnIo()
    }

    private fun getInitialItemCount(): Int {
        return ConfigSettingAccessor.getConfigSetting().getFeedFetchInitialItemCount()
    }

    private fun getLoadMoreItemCount(): Int {
        return ConfigSettingAccessor.getConfigSetting().getFeedFetchLoadMoreItemCount()
    }

    /**
     * Synchronized because the increment on a shared counter is not atomic, and requests can start
     * from several threads.
     */
    @Synchronized
    private fun nextRequestId(): Long {
        return updateCounter++
    }

    private fun processUserMetadata(updateCount: Long, userSession: UserSession, item: FeedItem, results: UpdateResults): Boolean {
        if (item.isType("userMetadata")) {
            if (log.isEnabled) {
                log.debug("[$updateCount]     processing user meta data")
            }

            val user = item.user
            if (user != null) {
                if (userSession.hasSections()) {
                    user.stateRevisions?.user?.let { userStateRevision ->
                        results.discoveredNewRevision = Integer.parseInt(userStateRevision)
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     processing user meta data - discovered new user state revision")
                        }
                    }
                    userSession.updateAccounts(user.myServices)
                } else if (user.userid > 0) {
                    if (log.isEnabled) {
                        log.debug("[$updateCount]     processing user meta data - found new user ID: ${user.userid}")
                    }
                    userSession.setUid(user.userid.toString())
                    results.foundNewUserId = true
                }
                ExperimentManager.saveServerExperiments(user.experiments)
            }
            // Returns true even when user is null, so a userMetadata item never reaches a section.
            return true
        }
        return false
    }

    /**
     * Inspects the thrown error to decide if it's a network failure or not.
     */
    private fun isNetworkFailure(e: Throwable): Boolean {
        return e is retrofit2.HttpException
            || e is UnknownHostException
            || e is SocketException
            || e is SocketTimeoutException
            || e is SSLException
    }

    /**
     * Returns true if the given [item] can be processed further.
     *
     * An item is considered processable if:
     * - The item has a type. The item may have no type if it's the end-of-stream item.
     * - The item is not a sidebar group without child items.
     *
     * @param updateCount the update request ID; used for logging
     * @param item the item to inspect
     *
     * @return true if the item can be processed
     */
    private fun isItemProcessable(updateCount: Long, item: FeedItem): Boolean {
        return when {
            item.type == null -> {
                if (log.isEnabled) {
                    log.debug("[$updateCount]     skipping item (item has no type, may be the end-of-stream item)")
                }
                false
            }
            item.isSidebar() && item.sidebarType == "group" && item.items == null -> {
                if (log.isEnabled) {
                    log.debug("[$updateCount]     skipping item (item is a sidebar group, but has no child items)")
                }
                false
            }
            else -> true
        }
    }

    /**
     * Processes the given [item] that is included in an update request for the given [section].
     *
     * - Meta items carry contributor invites, the end of the stream or the section's metadata.
     * - Sidebar items are handed to the section.
     * - Any other item is added to the items collected in [batch] and emitted.
     *
     * @param updateCount the update request ID, used for logging purposes
     * @param item the item to process
     * @param section the section whose update is being processed
     * @param loadMore true if the item belongs to a load-more request
     * @param showReloginMessage true if a relogin message should be emitted when the stream ends with a relogin action
     * @param batch the progress of the current update
     */
    private fun onSectionItem(
        updateCount: Long,
        userSession: UserSession,
        item: FeedItem,
        section: Section,
        loadMore: Boolean,
        showReloginMessage: Boolean,
        batch: FeedItemBatch
    ) {

        if (item.type.startsWith("meta")) {
            // Check if the item is an invite.
            val invite = item.invite
            if (invite != null && invite.inviteToken != null && invite.magazineTarget != null) {
                if (log.isEnabled) {
                    log.debug("[$updateCount]     [${section.displayTitle}] processing magazine contributor invite")
                }
                UsageEvent
                    .create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                    .submit()
                section.notifyObservers(Section.UpdateType.ACCEPT_INVITE, invite)
                section.emitChange(Section.SectionChange.InviteAccepted(invite))
            }

            // Everything in this block must run before the End emission, because observers read
            // section.items and isHidden once End arrives.
            if (item.EOS) {
                // Update fields based on end-of-stream metadata item.
                if (!loadMore) {
                    // Only a full refresh clears the refresh-required state; load-more cannot.
                    section.isHidden = false
                }

                if (item.action != null) {
                    if (item.action == "relogin") {
                        // Relogin clears the section and never replaces its items, so the
                        // collected items are thrown away.
                        section.clearContent()
                        if (showReloginMessage) {
                            section.updates.emit(Section.Emission.Message(item.message?.toNullIfBlank()))
                        }
                    } else if (item.action == "refresh") {
                        // The server requires a refresh before more items can be loaded.
                        section.isHidden = true
                    }
                } else {
                    section.meta.noItemsText = item.noItemsText
                    // This is where the collected items replace the section's list, for refreshes
                    // and load-more alike.
                    section.items = batch.items

                    // A noItemStatus of -1 means no status was given; any other value marks the
                    // feed as ended.
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        section.isOwned = true
                        section.endOfList = true

                        if (!section.hasItems) {
                            section.topItem = null
                        }
                    }
                    if (!loadMore) {
                        section.setRefreshing(true)
                    }
                    section.persist()
                }

                // Merge the key-values of the end-of-stream item into the section's ad unit.
                section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }?.run {
                    val unitKvs = kvs
                    val itemKvs = item.kvs
                    if (unitKvs != null && itemKvs != null) {
                        // Item keys override unit keys on a clash, since the right-hand side wins
                        // when maps are added.
                        kvs = unitKvs + itemKvs
                    }
                }
                section.clearRemoteIdOverride()
                section.setUpdating(false)

                if (log.isEnabled) {
                    log.debug("[$updateCount]     [${section.displayTitle}] FETCH_ENDED (EOF = ${!section.canFetchMore}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})")
                }

                section.updates.emit(Section.Emission.End(loadMore))
                section.notifyObservers(Section.UpdateType.END_UPDATE, !loadMore)
                // Marks End as sent, so doFinally later won't send it a second time.
                batch.endEmitted = true

            } else {
                // Update section details using feed item metadata.
                val fedSection = item.section
                if (fedSection != null) {
                    val sectionTocRef = section.sectionTocRef
                    // A different remote ID means the cached content belongs to another feed, so
                    // the cache is cleared before the metadata is applied.
                    if (sectionTocRef.remoteid != fedSection.remoteid) {
                        SectionCache.clearSection(section)
                    }
                    userSession.applyStateChange(SectionMetaUpdater(fedSection, sectionTocRef, section, userSession, updateCount, loadMore))

                    // Update section metadata for the client.
                    with(section.meta) {
                        mastheadLogoLight = fedSection.mastheadLogoLight
                        mastheadLogoDark = fedSection.mastheadLogoDark

                        numbered = fedSection.enumerated
                        topicImage = fedSection.brick
                        contentService = fedSection.contentService
                        magazineContributorsCanInviteOthers = fedSection.magazineContributorsCanInviteOthers
                        partnerId = fedSection.partnerId
                        ecommerceCheckoutURL = fedSection.ecommerceCheckoutURL
                        campaignTarget = fedSection.campaignTarget
                        authorDisplayName = fedSection.authorDisplayName
                        authorUsername = fedSection.authorUsername
                        authorImage = fedSection.authorImage
                        magazineTarget = fedSection.magazineTarget
                        // Visibility is kept when the server sends none. Every other field here is
                        // overwritten, including with null.
                        fedSection.magazineVisibility?.let { magazineVisibility = it }
                        canAddToFlipboard = fedSection.canAddToFlipboard
                        canShare = fedSection.canShare
                        isMember = fedSection.isMember
                        authorDescription = fedSection.authorDescription
                        joinTarget = fedSection.joinTarget
                        reason = fedSection.reason
                        reasonSimple = fedSection.reasonSimple
                        sponsoredAuthor = fedSection.sponsoredAuthor
                        adHints = fedSection.adhints
                        sourceURL = fedSection.sourceURL
                        videoIcon = fedSection.videoIcon

                        section.setStyle(fedSection.noContentDisplayStyle)
                        section.persist()

                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] SECTION_METADATA_PROCESSED")
                        }
                        section.updates.emit(Section.Emission.MetadataProcessed(loadMore))
                    }
                }
            }
        } else if (item.isSidebar()) {
            // Process the sidebar.
            if (log.isEnabled) {
                log.debug("[$updateCount]     [${section.displayTitle}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
            }

            section.handleSidebarItem(item)
        } else {
            // Otherwise, add the item to the section.
            groupGalleryItems(item)

            batch.items.add(item)

            if (log.isEnabled) {
                val itemCount = batch.items.size
                // This repeats the check just made, so it has no further effect.
                if (log.isEnabled) {
                    log.debug("[$updateCount]     [${section.displayTitle}] ITEM #$itemCount: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}")
                }
                if (item.items.isNotNullOrEmpty) {
                    item.items?.forEachIndexed { i, childItem ->
                        if (log.isEnabled) {
                            log.debug("[$updateCount]     [${section.displayTitle}] ITEM #$itemCount-${i + 1}: <${childItem.type}> ${childItem.id}")
                        }
                    }
                }
            }

            section.updates.emit(Section.Emission.ItemEmission(loadMore, item))

            // Once pickTocItem accepts an item, no later item is offered to it during this update.
            if (batch.hasMore) {
                batch.hasMore = !section.pickTocItem(item)
            }
        }
    }

    /**
     * Prepares the given [item] for display. Groups and albums get their child items prepared recursively.
     */
    fun groupGalleryItems(item: FeedItem) {
        val items = item.items
        if (items != null && (item.isGroup() || item.isAlbum())) {
            // The child list is copied, so the grouping below doesn't change a list that other
            // code may still hold.
            item.items = items.toList()
            if (item.isStoryBoard()) {
                flipboard.gui.section.groupGalleryItems(item)
            }
            // recursively prepare all child items
            val childItems = item.items
            childItems?.forEach { groupGalleryItems(it) }

        } else {
            val excerptText = item.excerptText
            // A blank excerpt is turned into null, so later checks only need to test for null.
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }
            // Evaluated for their effect on the item.
            item.plainText
            // Reading these properties computes the derived texts now, on the IO thread, so later
            // access doesn't pay for it.
            item.strippedExcerptText
        }
    }

    /** Refreshes [section]; a single-URL section asks for just its one item. */
    @JvmStatic
    @JvmOverloads
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, singleItem: Boolean = false): Boolean =
        refreshSection(section, wasAutoRefresh, if (singleItem) 1 else -1)
}
