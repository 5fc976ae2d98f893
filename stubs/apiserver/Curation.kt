// The curation state of the API server stand-in (see ApiServer.kt): the magazines users create and the boards they
// build from sections, in memory.
package apiserver

import com.google.gson.JsonObject

/** Magazines and boards. [store] gives the sections' titles and items that boards are made of. */
internal class Curation(private val store: Store) {
    private class Magazine(val id: Int, val owner: Long, var title: String, var description: String?, var visibility: String) {
        var canInvite = false
        var cover: JsonObject? = null
        val items = mutableListOf<JsonObject>()
        val contributors = mutableListOf<Long>()
        val invites = mutableSetOf<String>()
    }

    private class Board(val id: Int, val owner: Long, var title: String, var description: String?, val rootTopic: String?,
                        val sections: MutableList<String>, var version: Int = 1) {
        val exclusions = mutableSetOf<String>()
        val magazines = mutableListOf<String>()
    }

    private val magazines = mutableListOf<Magazine>()
    private val boards = mutableListOf<Board>()
    private var lastId = 0

    private val Magazine.remoteId get() = "auth/flipboard/curator%2Fmagazine%2F$id"
    private val Board.remoteId get() = "auth/flipboard/board%2F$id"

    private fun magazine(remoteId: String) = magazines.find { it.remoteId == remoteId }

    /** The remote id of the magazine whose target is [target] (magazine/id); null for none. */
    fun remoteIdOf(target: String) = magazines.find { "magazine/${it.id}" == target }?.remoteId

    /** The magazine whose invite the link of the section [remoteId] (resolve/flipboard/url/, the link encoded) carries; null for other sections. */
    private fun invited(remoteId: String) = remoteId.takeIf { it.startsWith("resolve/flipboard/url/") }
        ?.let { Regex("[?&]inviteToken=([^&]+)").find(java.net.URLDecoder.decode(it.substringAfter("url/"), "UTF-8"))?.groupValues?.get(1) }
        ?.let { token -> magazines.find { token in it.invites }?.let { it to token } }

    /** The invite to contribute that the feed of an invite link [remoteId] carries, as a metadata line; null for other sections. */
    fun inviteLine(remoteId: String) = invited(remoteId)?.let { (m, token) -> obj("type" to "metadata", "sectionID" to remoteId,
        "invite" to obj("title" to m.title, "magazineTarget" to "magazine/${m.id}", "inviteToken" to token, "authorDisplayName" to store.person(m.owner)?.get("title")?.asString)) }

    private fun board(remoteId: String) = boards.find { it.remoteId == remoteId }

    /** The magazine as a Magazine model (and a FeedSection, with its author's name and image); its target is what flips and edits name. */
    private fun json(m: Magazine): JsonObject {
        val owner = store.person(m.owner)
        val author = listOf("authorDisplayName" to owner?.get("title"), "authorUsername" to owner?.get("username"), "authorImage" to owner?.get("image"))
        return obj("remoteid" to m.remoteId, "feedType" to "magazine", "title" to m.title, "description" to m.description,
            "service" to "flipboard", "magazineTarget" to "magazine/${m.id}", "magazineVisibility" to m.visibility,
            "author" to obj("userid" to m.owner.toString(), *author.toTypedArray()), "userid" to m.owner.toString(), *author.toTypedArray(),
            "magazineContributorsCanInviteOthers" to m.canInvite, "image" to m.cover?.get("inlineImage"))
    }

    /** The board as a TocSection: its sections are its subsections. */
    private fun json(b: Board) = obj("remoteid" to b.remoteId, "feedType" to "board", "title" to b.title, "description" to b.description,
        "service" to "flipboard", "boardId" to b.id.toString(), "version" to b.version,
        "rootTopic" to b.rootTopic?.let { obj("remoteid" to it, "title" to store.title(it)) },
        "subsections" to b.sections.map { obj("remoteid" to it, "title" to store.title(it)) },
        "magazines" to b.magazines.mapNotNull { magazine(it)?.let { m -> json(m) } })

    /** The user's magazines, newest first unless the user moved them (People's list), as UserInfo has them. */
    fun magazinesOf(uid: Long) = store.people.magazines(uid)["magazines"].asJsonArray.map { it.asJsonObject }

    /** A magazine's or board's section metadata for its feed (an invite link's is its magazine's); null for other sections. */
    fun meta(remoteId: String): JsonObject? = (magazine(remoteId) ?: invited(remoteId)?.first)?.let { json(it) } ?: board(remoteId)?.let { json(it) }

    /** The item [id] flipped into a magazine; null for none. */
    fun item(id: String) = magazines.firstNotNullOfOrNull { m -> m.items.find { it["id"].asString == id } }

    /** A board's items are those of its sections taken in turn; a magazine's (an invite link's) are those flipped into it, newest first. */
    fun items(remoteId: String, uid: Long): List<JsonObject>? =
        board(remoteId)?.let { b -> store.interleave((b.sections + b.magazines - b.exclusions).mapNotNull { store.items(it, uid) }) } ?: (magazine(remoteId) ?: invited(remoteId)?.first)?.items

    /**
     * Flips the item [oid] (or the link [url]) into the user's magazines [targets] with [caption], first in each; a
     * FlipboardBaseResponse with the new item's id, or null when [targets] name none of these magazines. A link to an
     * [image] uploaded to the server makes an image item.
     */
    fun compose(uid: Long, caption: String?, url: String?, targets: List<String>, oid: String? = null, image: Boolean = false): JsonObject? {
        val into = targets.flatMap { it.split(',') }.mapNotNull { ownMagazine(uid, it) }.takeIf { it.isNotEmpty() } ?: return null
        val original = store.item(oid, url) ?: oid?.let { item(it) }
        val item = original?.deepCopy() ?: url?.takeIf { it.isNotBlank() }?.let { obj("type" to if (image) "image" else "post",
            "title" to (caption?.takeIf { c -> c.isNotBlank() } ?: it), "sourceURL" to it, "inlineImage" to obj("largeURL" to it).takeIf { image }) }
            ?: return failure("Nothing to flip")
        item.addProperty("id", "flip-${++lastId}")
        item.addProperty("userid", uid.toString())
        item.remove("caption")
        caption?.takeIf { it.isNotBlank() }?.let { item.addProperty("caption", it) }
        into.forEach { it.items.add(0, item) }
        // The story's owner (its author, or whoever flipped it before) hears of each flip.
        original?.get("userid")?.asString?.toLongOrNull()?.let { owner -> into.forEach { m -> store.people.notify(owner, uid, "addedPost", "flipped your story into ${m.title}",
            listOf(obj("type" to "magazine", "remoteid" to m.remoteId, "feedType" to "magazine", "title" to m.title, "service" to "flipboard")), item) } }
        return obj("success" to true, "result" to item["id"].asString)
    }

    fun createMagazine(uid: Long, title: String?, description: String?, visibility: String?): JsonObject {
        if (title.isNullOrBlank()) return failure("A magazine needs a title")
        val m = Magazine(++lastId, uid, title, description?.takeIf { it.isNotBlank() }, visibility ?: "public")
        magazines += m
        store.people.addMagazine(uid, json(m))
        return obj("success" to true, "magazine" to json(m))
    }

    /** The magazine [remoteId]'s owner and contributors, as Commentary; their profiles open from it. */
    fun contributors(remoteId: String?): JsonObject {
        val m = magazine(remoteId ?: "") ?: return failure("There is no magazine $remoteId")
        return obj("success" to true, "contributors" to (listOf(m.owner) + m.contributors).mapNotNull { id -> store.person(id)?.let { p ->
            obj("type" to if (id == m.owner) "owner" else "contributor", "userid" to id.toString(), "authorDisplayName" to p["title"]?.asString,
                "authorUsername" to p["username"]?.asString, "sectionLinks" to listOfNotNull(store.people.link(id, id))) } })
    }

    /** A new token inviting to contribute to the magazine [remoteId], made by its owner or, when it lets them, a contributor; null otherwise. */
    fun invite(uid: Long, remoteId: String?): String? {
        val m = magazine(remoteId ?: "")?.takeIf { it.owner == uid || (it.canInvite && uid in it.contributors) } ?: return null
        return "invite-${m.id}-${++lastId}".also { m.invites += it }
    }

    /** The user takes up the invite [token] to the magazine [target]: a contributor from then on. */
    fun acceptInvite(uid: Long, target: String?, token: String?): JsonObject {
        val m = magazines.find { "magazine/${it.id}" == target && token in it.invites } ?: return failure("This invite is no longer valid")
        m.invites -= token!!
        if (uid != m.owner && uid !in m.contributors) { m.contributors += uid; store.people.contribute(uid, m.remoteId, true) }
        return obj("success" to true, "magazine" to json(m))
    }

    /** The owner takes [contributorId] off the magazine [target], or a contributor leaves it. */
    fun removeContributor(uid: Long, target: String?, contributorId: String?): JsonObject {
        val id = contributorId?.toLongOrNull()
        val m = magazines.find { "magazine/${it.id}" == target && (it.owner == uid || id == uid) && id in it.contributors }
            ?: return failure("$contributorId contributes to no magazine $target of yours")
        m.contributors -= id!!
        store.people.contribute(id, m.remoteId, false)
        return obj("success" to true, "result" to obj("target" to target))
    }

    private fun ownMagazine(uid: Long, target: String?) = magazines.find { it.owner == uid && "magazine/${it.id}" == target }

    /** Sets the [keys] of the user's magazine [target] to [values], in turn; an empty cover item puts back the server's choice. */
    fun editMagazine(uid: Long, target: String?, keys: List<String>, values: List<String>): JsonObject {
        val m = ownMagazine(uid, target) ?: return failure("There is no magazine $target of yours")
        val edits = keys.zip(values + List(maxOf(0, keys.size - values.size)) { "" }).toMap()
        if (edits["title"]?.isBlank() == true) return failure("A magazine needs a title")
        edits["title"]?.let { m.title = it }
        edits["description"]?.let { m.description = it.takeIf { it.isNotBlank() } }
        edits["magazineVisibility"]?.let { if (it == "public" || it == "private") m.visibility = it }
        edits["magazineContributorsCanInviteOthers"]?.let { m.canInvite = it.toBoolean() }
        if ("coverItemId" in edits) m.cover = m.items.find { it["id"].asString == edits["coverItemId"] } ?: store.item(edits["coverItemId"]!!)
        return obj("success" to true)
    }

    fun promoteToCover(uid: Long, target: String?, oid: String?): JsonObject {
        val m = ownMagazine(uid, target) ?: return failure("There is no magazine $target of yours")
        m.cover = m.items.find { it["id"].asString == oid } ?: store.item(oid.orEmpty()) ?: return failure("There is no item $oid")
        return obj("success" to true)
    }

    fun destroyMagazine(uid: Long, target: String?): JsonObject {
        val m = ownMagazine(uid, target) ?: return failure("There is no magazine $target of yours")
        magazines -= m
        boards.forEach { it.magazines -= m.remoteId }
        return obj("success" to true)
    }

    /** A board of [sections], around [rootTopic] when it is a topic's; a BoardsResponse. */
    fun createBoard(uid: Long, title: String?, description: String?, rootTopic: String?, sections: List<String>): JsonObject {
        if (title.isNullOrBlank()) return failure("A board needs a title")
        val known = sections.distinct().filter { store.title(it) != null }
        if (known.isEmpty()) return failure("A board needs at least one section")
        val b = Board(++lastId, uid, title, description?.takeIf { it.isNotBlank() }, rootTopic, known.toMutableList())
        boards += b
        return boardsResponse(listOf(b))
    }

    /** The user's boards, or those of [boardIds] (comma separated) among them. */
    fun boards(uid: Long, boardIds: String?): JsonObject {
        val ids = boardIds?.split(',')?.filter { it.isNotBlank() }
        return boardsResponse(boards.filter { it.owner == uid && (ids == null || it.id.toString() in ids) })
    }

    /**
     * Edits the user's board [boardId] at its current [version]: title and description when given, sections added
     * and removed, a section excluded from its feed, magazines added. A BoardsResponse of the board.
     */
    fun updateBoard(uid: Long, boardId: String?, version: Int?, title: String?, description: String?, add: List<String>, remove: List<String>,
                    exclusion: String?, addMagazines: List<String>): JsonObject {
        val b = boards.find { it.owner == uid && it.id.toString() == boardId } ?: return failure("There is no board $boardId")
        if (version != b.version) return failure("Board version $version is not the current one")
        if (title != null && title.isBlank()) return failure("A board needs a title")
        val sections = (b.sections + add.filter { store.title(it) != null } - remove.toSet()).distinct()
        if (sections.isEmpty()) return failure("A board needs at least one section")
        title?.let { b.title = it }
        description?.let { b.description = it.takeIf { it.isNotBlank() } }
        b.sections.clear(); b.sections += sections
        exclusion?.let { b.exclusions += it }
        b.magazines += addMagazines.filter { magazine(it) != null && it !in b.magazines }
        b.version++
        return boardsResponse(listOf(b))
    }

    fun deleteBoard(uid: Long, boardId: String?) =
        if (boards.removeIf { it.owner == uid && it.id.toString() == boardId }) obj("success" to true) else failure("There is no board $boardId")

    /** Topics to customise a board around [topicId] with: its sections, or every topic for a board without one. */
    fun customizeBoard(topicId: String?): JsonObject {
        val ids = store.subsections(topicId) ?: store.topicIds()
        return obj("success" to true, "groups" to listOf(obj("subsections" to ids.map { obj("remoteid" to it, "title" to store.title(it)) })))
    }

    private val carousels = mutableMapOf<Long, MutableSet<String>>()
    private val optOuts = mutableMapOf<Long, MutableSet<String>>()

    /** Whether the server put [remoteId] on the user's home itself: a dynamic feed there. */
    fun isCarousel(uid: Long, remoteId: String) = carousels[uid]?.contains(remoteId) == true

    /** The server puts [remoteId] on the user's home as a carousel of its own, unless the user opted out of it. */
    fun addCarousel(uid: Long, remoteId: String): JsonObject {
        if (remoteId in optOuts[uid].orEmpty()) return failure("The user opted out of $remoteId")
        carousels.getOrPut(uid) { mutableSetOf() } += remoteId
        return store.addFavorites(uid, store.favorites(uid)["version"].asInt, listOf(Triple(remoteId, null, null)))
    }

    /** Takes the server's carousels [remoteIds] off the user's home for good; a FavoritesResponse. */
    fun optOutCarousels(uid: Long, remoteIds: List<String>): JsonObject {
        val own = remoteIds.filter { isCarousel(uid, it) }
        if (own.isEmpty()) return failure("$remoteIds are no carousels of the server's")
        optOuts.getOrPut(uid) { mutableSetOf() } += own
        store.removeFavorites(uid, store.favorites(uid)["version"].asInt, own)
        carousels[uid]!! -= own.toSet()
        return store.favorites(uid)
    }

    private fun boardsResponse(list: List<Board>) = obj("success" to true, "results" to list.map { json(it) })
}
