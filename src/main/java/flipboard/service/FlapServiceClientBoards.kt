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

/** A link that invites people to the magazine or section it was made for. */
data class InviteLink(val url: String, val inviteToken: String?)

/**
 * Asks the server for a short link to the section [remoteId]; with [invite] the link invites its
 * reader to contribute. [rootTopicId] is the topic of the board holding the section, if any.
 */
fun FlapServiceClient.createInviteLink(context: Context, remoteId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<InviteLink> =
    network.shortenSection(remoteId, title, imageUrl, if (invite) "invite" else "share", rootTopicId).map { response ->
        val url = response.result
        if (!response.success || url == null) {
            throw IllegalStateException(response.errormessage ?: context.getString(app.core.R.string.something_went_wrong))
        }
        InviteLink(url, response.inviteToken)
    }
