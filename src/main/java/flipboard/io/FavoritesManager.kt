package flipboard.io

import app.store.TypeToken
import app.events.AdSubscriber
import app.events.SubjectHolder
import app.events.ValueHolder
import app.util.subscribeOnIo
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.util.DateFormatting
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Manages the user's favorite sections.
 */
object FavoritesManager {

    sealed class FavoritesEvent {
        class SectionsUpdated(val sectionList: List<Section>): FavoritesEvent()
    }

    @JvmField
    val eventBus = SubjectHolder<FavoritesEvent>()

    /**
     * Contains in-memory sections. (Sections that have been fetched in this session)
     * Note: This list might differ from actual list on server. Use refresh method to keep them in sync.
     */
    @Volatile
    private var favoriteSections = emptySet<Section>()

    init {
        // Only SectionsUpdated events holding a board section without a root topic trigger a
        // client refresh, and at most one per three seconds; later events in that window are
        // dropped, not delayed.
        eventBus
                .observable
                .filter(RootTopicPredicate)
                .throttleFirst(3, TimeUnit.SECONDS)
                .doOnNext(FavoritesRefreshSubscriber)
                .subscribe()
    }

    fun containsSection(section: Section): Boolean {
        return favoriteSections.any { it.hasSameRemoteId(section) }
    }

    fun optOutCarousel(section: Section) {
        val observable = FlipboardManager.instance.flapClient.network
                .optOutCarouselFavorite(listOf(section.favoriteKey))
                .subscribeOnIo()
                .cacheOnNext()
        observable.subscribe(AdSubscriber())
    }

    fun refreshFavorites() {
        val fm = FlipboardManager.instance
        // Signed-out users trigger no request.
        if (!fm.user.isSignedIn) {
            return
        }

        val network = fm.flapClient.network
                .getFavorites(getFavoritesVersion(), DateFormatting.getLocalTimeInSeconds())
                .subscribeOnIo()
                .cacheOnNext()
        network.subscribe(AdSubscriber())
    }

    fun refreshCache() {
        val observable = clearCacheAndFetch()
        observable.subscribe(AdSubscriber())
    }

    /**
     * Fetches the favorites from the network or cache and stores the returned list in the [favoriteSections] variable.
     */
    @JvmStatic
    fun fetchFavorites(): Observable<List<Section>> {
        // Signed-out users get an empty list with no cache or network access.
        if (!FlipboardManager.instance.user.isSignedIn) return Observable.just(emptyList())
        // Captured by the lambdas below; each call starts out false.
        var downloaded = false

        val favs = Observable
                .fromCallable(FavoritesCacheReader)
                .subscribeOnIo()
                .concatMap { cachedValueHolder ->
                    val cachedValue = cachedValueHolder.value
                    // Goes to the network when nothing usable is cached or the cached copy is
                    // older than the stored version, for example cached version 3 against stored
                    // version 4; otherwise the cached list is served without a request.
                    if (cachedValue?.value == null || cachedValue.version < getFavoritesVersion()) {
                        val flapClient = FlipboardManager.instance.flapClient
                        val localTime = DateFormatting.getLocalTimeInSeconds()

                        flapClient.network.getFavorites(getFavoritesVersion(), localTime)
                                .doOnNext { response ->
                                    if (response.results != null) {
                                        // Saves the list together with the version it came with,
                                        // so the next read can compare that version against the
                                        // stored one.
                                        getCache().save(getFavoritesKey(), FavoritesWithVersion(response.results, response.version))
                                        saveVersion(response.version)
                                    }
                                    // Set even when results are null, so a successful response
                                    // that carries no list still makes the final step announce
                                    // SectionsUpdated.
                                    downloaded = true
                                }
                                .map(ResponseToSections(cachedValue))
                                .onErrorReturn(FallbackToCache(cachedValue))
                    } else {
                        Observable.just(cachedValue.value)
                    }
                }

        return favs.map(FeedSectionsToSections)
                .doOnNext { sectionList ->
                    sectionList.forEach { it.noOp(true) }

                    // Only freshly downloaded lists are announced; a list served from cache alone
                    // emits nothing on the bus.
                    if (downloaded) {
                        //New data downloaded, let others know ...
                        eventBus.emit(FavoritesEvent.SectionsUpdated(sectionList))
                    }
                }
    }

    private object FeedSectionsToSections: Function<List<FeedSection>, List<Section>> {
        override fun apply(t: List<FeedSection>): List<Section> {
            return t.map { fetchedSection ->
                val todayFeed = fetchedSection.todayFeed
                // A non-empty todayFeed replaces remoteid as the lookup key, so a Today section
                // resolves to its Today feed.
                val remoteId = if (todayFeed.isNullOrEmpty()) fetchedSection.remoteid else fetchedSection.todayFeed
                // Reuses an existing Section from the user first, then from the in-memory set, and
                // builds a new one only when neither has it.
                var section = FlipboardManager.instance.user.findSection(remoteId)
                if (section == null) {
                    section = favoriteSections.firstOrNull { it.remoteId == remoteId }
                }
                if (section == null) {
                    section = Section(TocSection(remoteId!!, fetchedSection.feedType).apply {
                        _private = fetchedSection._private
                        service = fetchedSection.service
                        title = fetchedSection.title
                        description = fetchedSection.description
                        image = fetchedSection.image
                        boardId = fetchedSection.boardId
                        subsections = fetchedSection.subsections ?: emptyList()
                        // If the todayFeed value was not empty then it means this section is assigned to Today
                        this.todayFeed = !fetchedSection.todayFeed.isNullOrEmpty()
                    })
                }
                // Always the plain remoteid, even when todayFeed was used as the key.
                section.favoriteRemoteId = fetchedSection.remoteid
                // Set addition, so the same Section instance is added only once, but a different
                // instance with the same remote id is still added.
                synchronized(FavoritesManager) { favoriteSections += section }

                section.meta.let {
                    it.mastheadLogoLight = fetchedSection.mastheadLogoLight
                    it.mastheadLogoDark = fetchedSection.mastheadLogoDark
                    it.dynamicFeed = fetchedSection.dynamicFeed
                    it.mastHeadAvatarLight = fetchedSection.mastheadAvatarImageLight
                    section
                }
            }
        }
    }

    private object RootTopicPredicate: Predicate<FavoritesEvent> {
        override fun test(favEvent: FavoritesEvent): Boolean {
            if (favEvent !is FavoritesEvent.SectionsUpdated) return false

            // Only react to board sections without a root topic
            return favEvent.sectionList.any { it.isBoard && it.meta.rootTopic == null }
        }
    }

    private object RefreshAfterAdd: Function<AddFavoritesResponse, ObservableSource<List<Section>>> {
        override fun apply(t: AddFavoritesResponse): ObservableSource<List<Section>> {
            return clearCacheAndFetch()
        }
    }

    private object RefreshAfterMove: Function<FlapObjectResult<Any>, ObservableSource<List<Section>>> {
        override fun apply(t: FlapObjectResult<Any>): ObservableSource<List<Section>> {
            return clearCacheAndFetch()
        }
    }

    private object RefreshAfterRemove: Function<FlapObjectResult<Any>, ObservableSource<List<Section>>> {
        override fun apply(t: FlapObjectResult<Any>): ObservableSource<List<Section>> {
            return clearCacheAndFetch()
        }
    }

    /**
     * Runs for each favorites update that passed the filter.
     */
    private object FavoritesRefreshSubscriber: Consumer<FavoritesEvent> {
        override fun accept(t: FavoritesEvent) {
            FlipboardManager.instance.flapClient
                    .refresh()
                    .subscribeOnIo()
                    .subscribe(AdSubscriber())
        }
    }

    private object CacheFavoritesOnNext: Consumer<FavoritesResponse> {
        override fun accept(response: FavoritesResponse) {
            if (response.results != null) {
                getCache().save(getFavoritesKey(), FavoritesWithVersion(response.results, response.version))
                saveVersion(response.version)
                // Caches the response, then runs fetchFavorites and broadcasts its result, whether
                // or not it downloaded anything.
                fetchFavorites().doOnNext(SectionsPublisher).subscribe(AdSubscriber())
            }
        }
    }

    private object SectionsPublisher: Consumer<List<Section>> {
        override fun accept(t: List<Section>) {
            eventBus.emit(FavoritesEvent.SectionsUpdated(t))
        }
    }

    private object AddFavoritesChecker: Consumer<AddFavoritesResponse> {
        override fun accept(t: AddFavoritesResponse) {
            // On failure the server's favorites list, if sent, is cached first, so the later
            // refresh reads the server's current list.
            if (!t.success) {
                if (t.favorites != null) {
                    getCache().save(getFavoritesKey(), FavoritesWithVersion(t.favorites!!.results, t.favorites!!.version))
                    saveVersion(t.favorites!!.version)
                }

                // The Home Carousel limit raises InvalidStateException, so callers can tell it
                // apart from other failures, which raise IllegalStateException.
                throw if (t.maxReached) InvalidStateException("Add favorites failed. Home Carousel limit reached!") else IllegalStateException("Add favorites failed.")
            }
        }
    }

    /**
     * Adds the section to user's favorites and fetches the favorites from network.
     *
     * @param sectionToAdd the section which user wants to add as favorite
     * @param from  the location info of the add action event. This will be sent to the server.
     * @return the fetched favorites as [List] of [Section].
     */
    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
        logFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        val flapClient = FlipboardManager.instance.flapClient
        return flapClient.network
                .addFavorite(getFavoritesVersion(), sectionToAdd.remoteId, sectionToAdd.displayTitle, sectionToAdd.imageUrl)
                .refreshOnAdd()
    }

    /**
     * Adds the sections to user's favorites and fetches the favorites from network.
     *
     * @param sectionsToAdd the sections which user wants to add as favorite
     * @param from  the location info of the add action event. This will be sent to the server.
     * @return the fetched favorites as [List] of [Section].
     */
    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {

        sectionsToAdd.forEach { section ->
            logFavoriteEvent(section, UsageEvent.EventAction.favorite, from)
        }
        val flapClient = FlipboardManager.instance.flapClient
        return flapClient.network.addFavorites(getFavoritesVersion(), sectionsToAdd.map { it.remoteId })
                .refreshOnAdd()
    }

    /**
     * Re-orders the user's favorites and fetches the favorites from network.
     *
     * @param fromIndex  the index of the section to move
     * @param toIndex  the index of the section to be replaced
     * @return the fetched favorites as [List] of [Section].
     */
    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
        val flapClient = FlipboardManager.instance.flapClient
        return flapClient.network.moveFavorite(getFavoritesVersion(), fromIndex, toIndex).subscribeOnIo()
                .concatMap(RefreshAfterMove)
    }

    private fun logFavoriteEvent(section: Section, action: UsageEvent.EventAction, from: String) {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
        event.set(CommonEventData.section_id, section.remoteId)
        event.set(CommonEventData.nav_from, from)
        event.set(CommonEventData.type, section.feedType)
        // Sent only when positive; zero or negative counts are left out.
        if (section.unreadCount > 0) {
            event.set(CommonEventData.ad_id, section.unreadCount)
        }
        event.set(CommonEventData.ad_type, section.pageToken)
        event.set(CommonEventData.referring_section_id, section.cacheKey)
        event.submit()
    }

    /**
     * Removes the section from the user's favorites and fetches the favorites from network.
     *
     * @param sectionToRemove   the section to remove from favorites
     * @param from  the location info of the remove action event. This will be sent to the server.
     * @return the fetched favorites as [List] of [Section].
     */
    @JvmStatic
    fun removeFavorite(sectionToRemove: Section, from: String): Observable<List<Section>> {
        logFavoriteEvent(sectionToRemove, UsageEvent.EventAction.unfavorite, from)
        val flapClient = FlipboardManager.instance.flapClient

        return flapClient.network
                .removeFavorites(getFavoritesVersion(), sectionToRemove.favoriteKey)
                .subscribeOnIo()
                .doOnNext { result ->
                    // If the user has removed the section from her favorites successfully then we have to remove the section from the in memory fav list too.
                    // If the section is not in the list then there is no need for us to remove any sections from the in memory list.
                    if (result.success) synchronized(FavoritesManager) { favoriteSections -= sectionToRemove }
                }
                .concatMap(RefreshAfterRemove)
    }

    @JvmStatic
    fun clearFavorites() {
        // Clears the stored version as well as the list, so the next version read returns 0.
        getCache().clear()
        synchronized(FavoritesManager) { favoriteSections = emptySet() }
    }

    fun getFavoriteCount(): Int {
        return favoriteSections.size
    }

    @JvmStatic
    fun getFavoritesVersion(): Int {
        // A version that was never saved counts as 0.
        return getCache().load(getVersionKey(), Int::class.java) ?: 0
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        return favoriteSections.firstOrNull { it.matchesRemoteId(sectionId) }
    }

    @JvmStatic
    fun filterSectionsByService(service: String): List<Section> {
        return favoriteSections.filter { it.serviceOrDefault == service }
    }

    @JvmStatic
    fun getCachedValues(): Map<String, Any> {
        return getCache().dump
    }

    private fun clearCacheAndFetch(): Observable<List<Section>> {
        // Dropping the cached list forces fetchFavorites onto the network, because a missing list
        // always fails the cache check.
        getCache().remove(getFavoritesKey())
        return fetchFavorites()
    }

    // Fails on an unsuccessful add, otherwise reloads the favorites.
    private fun Observable<AddFavoritesResponse>.refreshOnAdd(): Observable<List<Section>> {
        return this.subscribeOnIo()
                .doOnNext(AddFavoritesChecker)
                .concatMap(RefreshAfterAdd)
    }

    private fun Observable<FavoritesResponse>.cacheOnNext(): Observable<FavoritesResponse> {
        return this.doOnNext(CacheFavoritesOnNext)
    }

    /**
     * Saves the favorites version
     * @param version favorites version to be saved
     */
    @JvmStatic
    fun saveVersion(version: Int) {
        getCache().save(getVersionKey(), version)
    }

    private object FavoritesCacheReader : Callable<ValueHolder<FavoritesWithVersion?>> {
        private class FavoritesTypeToken: TypeToken<FavoritesWithVersion>()

        override fun call(): ValueHolder<FavoritesWithVersion?> {
            val type = FavoritesTypeToken().getType()
            return try {
                // Any read or cast error is logged and turned into an empty holder, so a bad cache
                // entry leads to a network fetch.
                val cached = getCache().loadWithType(getFavoritesKey(), type) as FavoritesWithVersion?
                cached?.value?.forEach {
                    // A null element makes the whole cached list be treated as missing, through
                    // the catch below.
                    checkNotNull(it) { "Null element is not allowed in favorites" }
                }
                ValueHolder(cached)
            } catch (ex: Exception) {
                ex.printStackTrace()
                ValueHolder(null)
            }
        }
    }

    /**
     * Falls back to the cached favorites when the request fails.
     */
    private class FallbackToCache internal constructor(private val version: FavoritesWithVersion?) : Function<Throwable, List<FeedSection>> {

        override fun apply(t: Throwable): List<FeedSection> {
            return version?.value ?: emptyList<FeedSection>()
        }
    }

    private class ResponseToSections internal constructor(private val version: FavoritesWithVersion?) : Function<FavoritesResponse, List<FeedSection>> {
        override fun apply(t: FavoritesResponse): List<FeedSection> {
            // A null results field falls back to the cached list, then to an empty list.
            return t.results ?: version?.value ?: emptyList()
        }
    }
}
