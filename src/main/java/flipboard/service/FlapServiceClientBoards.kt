package flipboard.service

import android.content.Context
import app.store.JsonHelper
import flipboard.model.BoardsResponse
import flipboard.model.SearchResultCategory
import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.core.Observable

/*
 * The board, search and invite requests of the home carousel, the board sheets and the magazine
 * actions, beside [FlapServiceClient].
 */

/** Every board of the user, with the topics and magazines each holds. */
fun FlapServiceClient.fetchBoards(): Observable<BoardsResponse> = network.getAllBoards()

/** The board behind [section], with its topics and version. */
fun FlapServiceClient.getBoards(section: Section): Observable<BoardsResponse> = network.getBoardInfo(section.boardId)

/**
 * Searches the sections of the given [categories] (e.g. "topic") for [query]. The server answers
 * with one line per result category; the answer holds their items in order.
 */
fun FlapServiceClient.search(query: String, categories: String): Observable<SectionSearchResponse> =
    network.sectionSearchByType(query, categories).map { body ->
        val resultCategories = body.byteStream().use { stream ->
            JsonHelper.streamObjects(stream, SearchResultCategory::class.java).asSequence().toList()
        }
        SectionSearchResponse().apply {
            success = true
            searchResultItems = resultCategories.flatMap { it.searchResultItems.orEmpty() }
        }
    }

/** The links of an invite to contribute: the invite's own short link and the magazine's. */
data class InviteLink(val inviteUrl: String, val magazineUrl: String)

/**
 * Asks the server for the short links of the section [remoteId]: with [invite] the first one is a
 * new invite to contribute, and the second always opens the section itself. [rootTopicId] is the
 * topic of the board holding the section, if any.
 */
fun FlapServiceClient.createInviteLink(context: Context, remoteId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<InviteLink> =
    Observable.zip(
        network.shortenSection(remoteId, title, imageUrl, if (invite) "invite" else null, rootTopicId),
        network.shortenSection(remoteId, title, imageUrl, null, rootTopicId)
    ) { inviteResponse, sectionResponse ->
        val inviteUrl = inviteResponse.result
        val magazineUrl = sectionResponse.result
        if (!inviteResponse.success || inviteUrl == null || magazineUrl == null) {
            throw IllegalStateException(inviteResponse.errormessage ?: context.getString(app.core.R.string.something_went_wrong))
        }
        InviteLink(inviteUrl, magazineUrl)
    }
