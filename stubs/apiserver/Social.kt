// The social part of the stand-in for the app's API server (see ApiServer.kt): comments, likes, the
// user's magazines and what is flipped into them, reports, negative preferences, short links and
// image uploads. Its state is in memory; answers are in the shapes of the app's models.
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder

internal class Social(private val store: Store, private val baseUrl: () -> String) {
    private class Comment(val id: String, val oid: String, val uid: Long, val text: String, val parent: String?, val links: List<JsonObject>) {
        val date = System.currentTimeMillis() / 1000
        val votes = mutableMapOf<Long, String>()
        val flags = mutableSetOf<Long>()
    }

    private class Magazine(val uid: Long, val remoteId: String, val target: String, val title: String, val description: String?, val visibility: String) {
        val items = mutableListOf<JsonObject>()
    }

    private val comments = mutableListOf<Comment>()
    private val likes = mutableMapOf<String, MutableList<Long>>()
    private val magazines = mutableListOf<Magazine>()
    private val reports = mutableListOf<JsonObject>()
    private val negative = mutableMapOf<Long, MutableSet<Pair<String, String>>>()
    private val images = mutableMapOf<String, ByteArray?>()
    private val shortLinks = mutableMapOf<String, String>()
    private var lastId = 0

    private fun ok(result: Any? = null) = obj("success" to true, "result" to result)

    private fun account(uid: Long) = store.userInfo(uid).getAsJsonArray("myServices")?.firstOrNull()?.asJsonObject

    /** The author fields of the user [uid], from its account. */
    private fun author(uid: Long): List<Pair<String, Any?>> {
        val service = account(uid)
        return listOf("service" to "flipboard", "userid" to uid.toString(), "authorDisplayName" to service?.get("name")?.asString,
            "authorUsername" to service?.get("screenname")?.asString)
    }

    private fun commentJson(comment: Comment, uid: Long): JsonObject = obj("id" to comment.id, "type" to "comment", "text" to comment.text,
        "dateCreated" to comment.date, "parentCommentId" to comment.parent, "canDelete" to (comment.uid == uid),
        "userVoteState" to comment.votes[uid], "hidden" to (uid in comment.flags || store.people.isBlocked(comment.uid, uid)), "sectionLinks" to listOf(userLink("author", comment.uid.toString(), account(comment.uid)?.get("name")?.asString)) + comment.links,
        "referredByItems" to comments.filter { it.parent == comment.id }.map { commentJson(it, uid) }.takeIf { it.isNotEmpty() },
        *author(comment.uid).toTypedArray())

    /** The activity of the item [oid] as a CommentaryResult.Item: its comments (replies under theirs), likes and counts. */
    private fun activity(oid: String, uid: Long): JsonObject {
        val own = comments.filter { it.oid == oid }
        val liked = likes[oid].orEmpty()
        val commentary = own.filter { it.parent == null }.map { commentJson(it, uid) } +
            liked.map { obj("type" to "like", "dateCreated" to 0, *author(it).toTypedArray()) }
        return obj("id" to oid, "ttl" to 60, "commentary" to commentary, "commentCount" to own.size, "likeCount" to liked.size)
    }

    fun commentary(uid: Long, oids: List<String>) = obj("success" to true, "items" to oids.map { activity(it, uid) })

    fun comment(uid: Long, oid: String, text: String, links: List<String>, parent: String?): JsonObject {
        require(text.isNotBlank()) { "An empty comment" }
        require(text.length <= MAX_COMMENT) { "A comment has at most $MAX_COMMENT characters" }
        if (parent != null && comments.none { it.id == parent && it.oid == oid }) return failure("There is no comment $parent on $oid")
        val mentions = links.map { JsonParser.parseString(it).asJsonObject }.map { link ->
            val start = link["offset"].asInt
            userLink("user", link["userid"]?.asString, text.substring(start, (start + link["length"].asInt).coerceAtMost(text.length)))
        }
        val comment = Comment("comment-${++lastId}", oid, uid, text, parent, mentions)
        comments += comment
        notifyOwner(oid, uid, "comment", "commented on your story")
        return ok(obj("id" to comment.id))
    }

    /** A user's item: a section's (its author's) or one flipped into a magazine (its flipper's). */
    private fun item(oid: String) = store.item(oid) ?: store.curation.item(oid)

    /** Tells the owner of the item [oid] what [uid] did to it, the item with it. */
    private fun notifyOwner(oid: String, uid: Long, type: String, text: String) {
        val item = item(oid) ?: return
        val owner = item["userid"]?.asString?.toLongOrNull() ?: return
        store.people.notify(owner, uid, type, text, item = social(item.deepCopy()))
    }

    private fun userLink(type: String, uid: String?, title: String?) = obj("type" to type, "userID" to uid, "remoteid" to "flipboard/user%2F$uid", "title" to title)

    /** Removes the user's own comment [target] of [oid] and its replies. */
    fun removeComment(uid: Long, oid: String, target: String): JsonObject {
        val comment = comments.find { it.id == target && it.oid == oid } ?: return failure("There is no comment $target on $oid")
        if (comment.uid != uid) return failure("Comment $target is not user $uid's")
        comments.removeAll { it === comment || it.parent == target }
        return ok(obj("id" to target))
    }

    fun vote(uid: Long, commentId: String, vote: String): JsonObject {
        val comment = comments.find { it.id == commentId } ?: return failure("There is no comment $commentId")
        if (vote == "NONE") comment.votes.remove(uid) else comment.votes[uid] = vote
        return ok(comment.votes.values.count { it == "UP" } - comment.votes.values.count { it == "DOWN" })
    }

    fun like(uid: Long, oid: String, like: Boolean): JsonObject {
        if (uid == 0L) return failure("Liking needs an account")
        val author = item(oid)?.get("userid")?.asString?.toLongOrNull()
        if (author != null && store.people.isBlocked(uid, author)) return failure("The item's author has blocked user $uid")
        val users = likes.getOrPut(oid) { mutableListOf() }
        if (like && uid !in users) notifyOwner(oid, uid, "like", "liked your story")
        users.remove(uid)
        if (like) users.add(0, uid)
        return ok(users.size)
    }

    /** A report of an item, a comment (which its reporter no longer sees), a magazine or a user. */
    fun flag(uid: Long, type: String?, params: Map<String, String?>): JsonObject {
        if (type.isNullOrBlank()) return failure("A report needs a type")
        params["commentid"]?.let { id -> comments.find { it.id == id }?.flags?.add(uid) ?: return failure("There is no comment $id") }
        reports += obj("uid" to uid, "type" to type, *params.toList().toTypedArray())
        return obj("success" to true)
    }

    /** The user no longer wants to see the url, domain, topic or author [entity] (or wants it back, with [undo]). */
    fun negativePreference(uid: Long, type: String?, entity: String?, undo: Boolean): JsonObject {
        if (type.isNullOrBlank() || entity.isNullOrBlank()) return failure("A negative preference needs a type and an entity")
        val set = negative.getOrPut(uid) { mutableSetOf() }
        if (undo) set.remove(type to entity) else set.add(type to entity)
        return ok(set.size)
    }

    init {
        store.hidden = { uid, id, item -> hides(uid, item, id) }
    }

    /**
     * The muted domains and authors of the user's state, with its negative preferences; the app leaves out muted sources
     * itself in the feeds it curates (topics, boards, cover stories: Section.isCuratedFeed), which get them.
     */
    private fun hides(uid: Long, item: JsonObject, sectionId: String?): Boolean {
        val curated = sectionId in store.topicIds() || sectionId == "auth/flipboard/coverstories" || sectionId?.let { store.curation.meta(it) }?.get("feedType")?.asString == "board"
        val data = store.getState(uid, null).getAsJsonObject("state")?.getAsJsonObject("data")
        val domains = data?.getAsJsonArray("mutedSourceDomains")?.map { it.asString }.orEmpty()
        val authors = data?.getAsJsonArray("mutedAuthors")?.mapNotNull { it.asJsonObject["authorID"]?.asString }.orEmpty()
        val domain = item["sourceDomain"]?.asString
        return negative[uid].orEmpty().any { (type, entity) ->
            type == "url" && (entity == item["sourceURL"]?.asString || entity == item["id"]?.asString) || type == "domain" && entity == domain
        } || !curated && (domain in domains || item["userid"]?.asString in authors) || reports.any { reported(it, uid, item) }
    }

    /** Whether [report] is one of the item [item] by [uid]: that reader no longer gets it (a report of its ads leaves it, as the app does). */
    private fun reported(report: JsonObject, uid: Long, item: JsonObject) = report["uid"].asLong == uid && report["commentid"] == null &&
        report["type"].asString != "intrusiveads" && (report["oid"]?.asString == item["id"]?.asString && report.has("oid") || report["url"]?.asString == item["sourceURL"]?.asString && report.has("url"))

    /**
     * The lines of a feed as the app gets them: items can be liked, commented on and shared, and
     * carry their counts; the user's hidden items and muted sources are left out, and a magazine's
     * feed holds what was flipped into it.
     */
    fun feed(uid: Long, lines: List<JsonObject>): List<JsonObject> = lines.flatMap { line ->
        val magazine = magazines.find { it.remoteId == line["sectionID"]?.asString }
        when {
            magazine != null && line["noItemStatus"] != null -> listOf(
                obj("type" to "metadata", "sectionID" to magazine.remoteId, "section" to magazineJson(magazine).apply { addProperty("feedType", "magazine") })) +
                magazine.items.map { social(it.deepCopy()).apply { addProperty("sectionID", magazine.remoteId) } } +
                obj("type" to "metadata", "sectionID" to magazine.remoteId, "EOS" to true, "neverLoadMore" to true)
            line.has("id") && line["type"]?.asString != "metadata" -> if (hides(uid, line, line["sectionID"]?.asString)) emptyList() else listOf(social(line))
            else -> listOf(line)
        }
    }

    private fun social(item: JsonObject) = item.apply {
        val id = item["id"].asString
        for (key in listOf("canLike", "canUnlike", "canReply", "canShare", "canShareLink", "canFetchCommentary")) addProperty(key, true)
        if (!has("service")) addProperty("service", "flipboard")
        addProperty("flipboardSocialId", id)
        addProperty("flipboardSocialActivityId", id)
    }

    private fun magazineJson(m: Magazine) = obj("remoteid" to m.remoteId, "magazineTarget" to m.target, "title" to m.title,
        "description" to m.description, "service" to "flipboard", "feedType" to "magazine", "magazineVisibility" to m.visibility,
        "author" to obj("userid" to m.uid.toString()))

    fun magazines(owner: Long) = obj("success" to true, "magazines" to magazines.filter { it.uid == owner }.map { magazineJson(it) })

    fun createMagazine(uid: Long, title: String?, description: String?, visibility: String?): JsonObject {
        if (store.userInfo(uid)["success"]?.asBoolean != true) return failure("There is no user $uid")
        if (title.isNullOrBlank()) return failure("A magazine needs a title")
        val target = "$uid:m${++lastId}"
        val magazine = Magazine(uid, "flipboard/magazine%2F" + URLEncoder.encode(target, "UTF-8"), target, title, description, visibility ?: "public")
        magazines += magazine
        return obj("success" to true, "magazine" to magazineJson(magazine))
    }

    /**
     * Flips the link [url] (an item of a feed, or any page) into the user's magazines [targets] with
     * [caption]; the new item comes first in each magazine's feed.
     */
    fun compose(uid: Long, caption: String?, url: String?, targets: List<String>, oid: String? = null): JsonObject {
        val into = targets.flatMap { it.split(',') }.filter { it.isNotBlank() }.map { target ->
            magazines.find { it.target == target && it.uid == uid } ?: return failure("User $uid has no magazine $target")
        }
        if (into.isEmpty()) return failure("No magazine to flip into")
        val original = store.item(oid, url)
        if (url.isNullOrBlank() && original == null) return failure("Nothing to flip")
        val image = url?.takeIf { it in images }
        val item = original?.deepCopy() ?: obj("type" to "post", "title" to (caption?.takeIf { it.isNotBlank() } ?: url),
            "sourceURL" to url.takeIf { image == null }, "image" to image?.let { obj("largeURL" to it) })
        item.addProperty("id", "flip-${++lastId}")
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000)
        item.addProperty("userid", uid.toString())
        if (!caption.isNullOrBlank()) item.addProperty("caption", caption)
        into.forEach { it.items.add(0, item) }
        return ok(item["id"].asString)
    }

    fun shortenSection(sectionId: String?, title: String?): JsonObject {
        if (sectionId.isNullOrBlank()) return failure("No section to link to")
        val long = "${baseUrl()}section/" + URLEncoder.encode(sectionId, "UTF-8")
        val short = "${baseUrl()}s/" + Integer.toHexString(sectionId.hashCode()).also { shortLinks[it] = long }
        return obj("success" to true, "result" to short, "permalink" to long, "title" to title)
    }

    fun shortenUrl(url: String?): JsonObject =
        if (url.isNullOrBlank()) failure("No link to shorten") else ok("${baseUrl()}u/" + Integer.toHexString(url.hashCode()).also { shortLinks[it] = url })

    /** The long link behind a short one, found by its code (its last path segment), whatever host the short link names. */
    fun lengthenUrl(url: String?): JsonObject =
        shortLinks[url.orEmpty().trimEnd('/').substringAfterLast('/')]?.let { ok(obj("url" to it)) } ?: failure("No such short link")

    /** A URL that an image upload will be stored under. */
    fun reserveUrl(uid: Long): JsonObject {
        val url = "${baseUrl()}images/$uid-${++lastId}.jpg"
        images[url] = null
        return ok(url)
    }

    fun uploadImage(reserved: String?, bytes: ByteArray): JsonObject {
        if (reserved == null || reserved !in images) return failure("$reserved was not reserved")
        if (bytes.isEmpty()) return failure("No image")
        images[reserved] = bytes
        return ok(reserved)
    }

    /** An uploaded image's bytes, null when none was uploaded at [url]. */
    fun image(url: String): ByteArray? = images[url]
}

private const val MAX_COMMENT = 2000
