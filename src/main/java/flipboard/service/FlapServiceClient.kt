package flipboard.service

import app.store.JsonHelper
import flipboard.app.LocaleOverride
import flipboard.model.Magazine
import flipboard.model.UserState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of the app's API server: [FlapNetwork] at the base URL that [FlapBaseUrlOverride]
 * gives, over the app's HTTP client. The "{uid}" of its paths is the current user's id.
 */
class FlapServiceClient {
    /** The app's version, which the server's answers may depend on. */
    val version: String = FlipboardManager.instance.appContext.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }

    private val userIdInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url.toString().replace("%7Buid%7D", FlipboardManager.instance.user.uid)
        chain.proceed(request.newBuilder().url(url).build())
    }

    val network: FlapNetwork = Retrofit.Builder()
        .baseUrl(FlapBaseUrlOverride.currentBaseUrl().trimEnd('/') + "/")
        .client(FlipboardManager.instance.ioClient.httpClient.newBuilder().addInterceptor(userIdInterceptor).build())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
        .build()
        .create(FlapNetwork::class.java)

    /** A static file of the server, in the app's language and locale. */
    fun fetchFile(fileName: String, etag: String?, lastModified: String?): Observable<Response<ResponseBody>> =
        network.downloadStaticFile(fileName, etag, lastModified, Locale.getDefault().language, LocaleOverride.currentLocaleTag, emptyMap())

    /** Uploads [state] as its user's new state; the server answers with the state it keeps. */
    fun putUserState(state: UserState): Observable<UserState> =
        network.putUserState(state.userid, state.getRevision(),
            JsonHelper.toJson(state).toRequestBody("application/json".toMediaType()))

    /** Removes the contributor [contributorId] from the magazine [target]; [observer] is told the result. */
    fun removeContributor(target: String, contributorId: String?, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        network.removeContributor(target, contributorId).subscribeOn(Schedulers.io()).subscribe({
            val result = it.result
            if (it.success && result != null) observer.notifySuccess(result) else observer.notifyFailure(it.errormessage ?: "")
        }, { observer.notifyFailure(it.message ?: it.toString()) })
    }

    /** Fetches the user's info from the server again; the user session takes it in. */
    fun refresh(): Observable<Unit> = Observable.fromCallable { FlipboardManager.instance.user.fetchUserInfo(null) }

    /** The community groups the user belongs to. */
    val communities: Observable<List<Magazine>>
        get() = network.getUserCommunityGroups(FlipboardManager.instance.user.uid).map { it.communities.orEmpty() }

    /** The board of [section], as the server describes it now. */
    fun getBoardInfo(section: Section): Observable<flipboard.model.BoardsResponse> = network.getBoardInfo(section.boardId)

    /** All of the user's boards. */
    fun boards(): Observable<flipboard.model.BoardsResponse> = network.getAllBoards()

    /** The user's boards, looked up before a board is created so an existing one can be reused. */
    val createBoardNetwork: Observable<flipboard.model.BoardsResponse>
        get() = boards()

    /**
     * The links of an invite to contribute to the magazine [remoteId]: first the invite's short
     * link (a new invite when [createInvite]), then the magazine's own short link.
     */
    fun getMagazineInviteInfo(activity: android.app.Activity, remoteId: String, title: String?, imageUrl: String?,
                              createInvite: Boolean, rootTopicId: String?): Observable<Pair<String, String>> =
        Observable.zip(
            network.shortenSection(remoteId, title, imageUrl, if (createInvite) "invite" else null, rootTopicId),
            network.shortenSection(remoteId, title, imageUrl, null, rootTopicId)
        ) { invite, magazine ->
            val inviteLink = invite.result
            val magazineLink = magazine.result
            if (!invite.success || inviteLink == null) throw java.io.IOException(invite.errormessage ?: "")
            if (!magazine.success || magazineLink == null) throw java.io.IOException(magazine.errormessage ?: "")
            Pair(inviteLink, magazineLink)
        }
    /** The comment threads of [item] and its cross posts, the item's own thread first, with the global ones. */
    fun getCommentary(item: flipboard.model.FeedItem): Observable<List<flipboard.model.CommentaryResult.Item>> =
        network.commentary((listOf(item) + (item.crossPosts?.filterNotNull() ?: emptyList())).map { it.id }, true).map { it.items }
    /**
     * Sends the image file of [upload] to the URL the server reserved for it, with the image's
     * width, height and type; the answer holds the image's URL.
     */
    fun uploadImage(upload: flipboard.util.PendingUpload): Observable<flipboard.model.FlapObjectResult<String>> {
        val path = upload.filePath ?: return Observable.error(java.io.FileNotFoundException("No image to upload"))
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(path, bounds)
        val body = java.io.File(path).readBytes().toRequestBody((bounds.outMimeType ?: "image/jpeg").toMediaType())
        return network.uploadImage(bounds.outWidth, bounds.outHeight, upload.reservedUrl, body).subscribeOn(Schedulers.io())
    }
}
