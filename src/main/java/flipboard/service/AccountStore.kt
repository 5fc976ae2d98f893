package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The user's actions on the server whose answers come back through callbacks: the commentary of
 * items and the edits of a magazine.
 */
class AccountStore {
    interface DataCallback<T> {
        fun onSuccess(result: T)

        fun onFailure(error: String?)
    }

    interface CommentaryListener {
        fun onCommentary(data: CommentaryResult?)

        fun onError(message: String)
    }

    /** Fetches the commentary (likes, comments, shares) of [items]. */
    fun fetchCommentary(user: UserSession, items: List<FeedItem>, listener: CommentaryListener) {
        FlipboardManager.instance.flapClient.network.commentary(items.map { it.id }, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ listener.onCommentary(it) }, { listener.onError(it.message ?: it.toString()) })
    }

    /** Sends [magazine]'s visibility, title, description and invite setting to the server. */
    fun sendMagazineUpdate(user: UserSession, magazine: Magazine, callback: DataCallback<@JvmSuppressWildcards Map<String, Any>>) {
        FlipboardManager.instance.flapClient.network.updateMagazine(magazine.magazineTarget, magazine.magazineVisibility?.key,
            magazine.title, magazine.description, magazine.magazineContributorsCanInviteOthers)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.success) callback.onSuccess(emptyMap()) else callback.onFailure(it.errormessage)
            }, { callback.onFailure(it.message) })
    }

    /** Marks [items] of the section [sectionId] unread for the user. */
    fun markItemsUnread(user: UserSession, sectionId: String, items: List<FeedItem>, callback: DataCallback<Map<String, Any>>) {
        FlipboardManager.instance.flapClient.network.markUnread(sectionId, items.mapNotNull { it.id })
            .subscribeOn(Schedulers.io())
            .subscribe({
                val result = it.result
                if (it.success && result != null) callback.onSuccess(result) else callback.onFailure(it.errormessage)
            }, { callback.onFailure(it.message) })
    }

    /** Told a page of a service's section list, or why it failed. */
    interface SectionListCallback {
        fun onResult(result: flipboard.model.SectionListResult)

        fun onError(string: String)
    }

    /** Loads the page [pageKey] of the sections that [service] lists for [user]. */
    fun loadSectionListPage(user: UserSession, service: flipboard.model.ConfigService?, pageKey: String?, callback: SectionListCallback) {
        val serviceId = service?.id ?: return callback.onError("No service")
        FlipboardManager.instance.flapClient.network.sectionList(serviceId, pageKey)
            .subscribeOn(Schedulers.io())
            .subscribe({ callback.onResult(it) }, { callback.onError(it.message ?: it.toString()) })
    }

    /**
     * Creates a magazine named [title] for [user] with [visibility]; [callback] gets the server's
     * answer as a map whose "magazine" entry is the new magazine. The server's create call takes
     * the title, description and visibility only, so [category] and [link] are not sent.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createMagazine(user: UserSession, title: String?, description: String?, visibility: flipboard.service.MagazineVisibility?,
                       category: String?, link: String?, callback: DataCallback<@JvmSuppressWildcards Map<String, Any>>) {
        FlipboardManager.instance.flapClient.network.createMagazine(title, description, visibility?.key)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val magazine = response.magazine
                if (response.success && magazine != null) {
                    val json = app.store.JsonHelper.toJson(magazine)
                    val magazineMap = app.store.JsonHelper.fromJson(json, Map::class.java)
                    callback.onSuccess(mapOf("magazine" to (magazineMap ?: emptyMap<String, Any>())))
                } else {
                    callback.onFailure(response.errormessage)
                }
            }, { callback.onFailure(it.message) })
    }
    /** Deletes the user's magazine [remoteId] on the server. */
    fun deleteMagazine(user: UserSession, remoteId: String, callback: DataCallback<@JvmSuppressWildcards Map<String, Any>>) {
        val target = user.findMagazineByRemoteId(remoteId)?.magazineTarget ?: remoteId
        FlipboardManager.instance.flapClient.network.destroyMagazine(target)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.success) callback.onSuccess(emptyMap()) else callback.onFailure(it.errormessage)
            }, { callback.onFailure(it.message) })
    }

    /** Flips [item] into the magazine [magazineTarget]; without an item, the magazine itself is flipped. */
    fun addToMagazine(user: UserSession, magazineTarget: String?, item: FeedItem?, callback: DataCallback<@JvmSuppressWildcards Map<String, Any>>) {
        FlipboardManager.instance.flapClient.network.flipToMagazine(magazineTarget, item?.id, item?.sourceURL)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.success) callback.onSuccess(it.result ?: emptyMap()) else callback.onFailure(it.errormessage)
            }, { callback.onFailure(it.message) })
    }

    /** Removes [item] from the magazine [magazineTarget]. */
    fun removeFromMagazine(user: UserSession, magazineTarget: String?, item: FeedItem, callback: DataCallback<@JvmSuppressWildcards Map<String, Any>>) {
        FlipboardManager.instance.flapClient.network.removeFromMagazine(magazineTarget, item.id)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.success) callback.onSuccess(it.result ?: emptyMap()) else callback.onFailure(it.errormessage)
            }, { callback.onFailure(it.message) })
    }

    /** Calls the ad tracking URL [trackingUrl]; its answer is not needed. */
    fun sendTrackingUrl(user: UserSession, trackingUrl: String) {
        FlipboardManager.instance.flapClient.network.getUrl(trackingUrl)
            .subscribeOn(Schedulers.io())
            .subscribe({ it.close() }, { FlipboardManager.instance.log.warn("tracking url failed: %s", it) })
    }
}
