// The state of the stand-in for the app's API server (see ApiServer.kt).
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

internal val gson = GsonBuilder().disableHtmlEscaping().create()

/** A JSON object of the pairs whose value is not null. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((key, value) in pairs) if (value != null) add(key, value as? JsonElement ?: gson.toJsonTree(value))
}

internal fun failure(message: String, code: Int? = null) = obj("success" to false, "errormessage" to message, "errorcode" to code)

private const val COVER_STORIES = "auth/flipboard/coverstories"

/** The errorcode of an email that an account has already, which the app takes as "log in instead". */
private const val EMAIL_TAKEN = 3109

/**
 * The server's state: the topics and sections of data.json with their items, and in memory the
 * accounts, each user's state (its followed sections) and favourites. Answers are JSON in the
 * shapes of the app's models (UserInfo, UserState, FeedItem, FavoritesResponse, ...).
 */
internal class Store(val dir: File) {
    class Account(val uid: Long, var email: String, var username: String, var realName: String?, var password: String)

    private class Favorites(var version: Int = 0, val sections: MutableList<JsonObject> = mutableListOf())

    val topics = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject["topics"].asJsonArray.map { it.asJsonObject }
    private val sections = topics.flatMap { topic -> topic["sections"].asJsonArray.map { it.asJsonObject } } + Tv.premium(dir)
    private val config = File(dir, "static/config.json").takeIf { it.isFile }?.let { JsonParser.parseString(it.readText()).asJsonObject }
    private val maxFavorites = config?.get("maxFavoritesCount")?.asInt ?: Int.MAX_VALUE
    val passwordMinLength = config?.get("passwordMinLength")?.asInt ?: 1

    val accounts = mutableListOf<Account>()
    val accountState = AccountState(this)
    private val states = mutableMapOf<Long, JsonObject>()

    /** The cover sections a user's refresh sent along (follows not in their state yet), until their next state. */
    private val unsyncedFollows = mutableMapOf<Long, List<String>>()

    private val favorites = mutableMapOf<Long, Favorites>()
    private var lastUid = 0L
    val people = People(this)
    val curation = Curation(this)
    val community = Community(this)

    init {
        // Each item is half an hour older than the one before it in its section, counted from now.
        val now = System.currentTimeMillis() / 1000
        for (section in sections) {
            section["items"].asJsonArray.forEachIndexed { i, item ->
                if (!item.asJsonObject.has("dateCreated")) item.asJsonObject.addProperty("dateCreated", now - i * 1800L)
                // A post's picture is its inline image, a video's its poster image: the fields the app reads them from.
                PICTURE_FIELDS[item.asJsonObject["type"]?.asString]?.let { field -> item.asJsonObject.remove("image")?.let { item.asJsonObject.add(field, it) } }
                // The source's domain, which the feed shows as the item's publisher.
                item.asJsonObject["sourceURL"]?.let { if (!item.asJsonObject.has("sourceDomain")) item.asJsonObject.addProperty("sourceDomain", java.net.URI(it.asString).host) }
            }
        }
    }

    /** Keeps new uids above every uid a request named, so an app that outlived a restart keeps its own. */
    fun noteUid(uid: Long) {
        lastUid = maxOf(lastUid, uid)
    }

    private fun newUid() = ++lastUid

    private fun topic(remoteId: String) = topics.find { it["remoteid"].asString == remoteId }

    private fun section(remoteId: String) = sections.find { it["remoteid"].asString == remoteId }


    fun topicIds() = topics.map { it["remoteid"].asString }

    fun subsections(topicId: String?) = topicId?.let { topic(it) }?.get("sections")?.asJsonArray?.map { it.asJsonObject["remoteid"].asString }

    fun title(remoteId: String) = (topic(remoteId) ?: section(remoteId))?.get("title")?.asString

    private fun revision(uid: Long) = states[uid]?.get("revision")?.asInt ?: 0

    /** The remote ids of the sections in the user's state. */
    fun followed(uid: Long): List<String> =
        states[uid]?.getAsJsonObject("data")?.getAsJsonArray("tocSections")?.mapNotNull { it.asJsonObject["remoteid"]?.asString }.orEmpty()

    /** Whether the user [uid] doesn't get [item] in the section [sectionId] (Social's hidden items and muted sources), before paging. */
    var hidden: (uid: Long, sectionId: String, item: JsonObject) -> Boolean = { _, _, _ -> false }

    /** The items of a section; a topic's are its sections' taken in turn, the cover stories' those of [cover] (what the user follows). */
    fun items(remoteId: String, uid: Long, cover: List<String> = followed(uid)): List<JsonObject>? = people.items(remoteId, uid) ?: when {
        sitePath(remoteId) != null -> items(sitePath(remoteId)!!, uid, cover)
        remoteId == COVER_STORIES -> interleave(cover.filter { it != COVER_STORIES }.mapNotNull { items(it, uid) })
        topic(remoteId) != null -> interleave(topic(remoteId)!!["sections"].asJsonArray.map { items(it.asJsonObject["remoteid"].asString, uid)!! })
        else -> section(remoteId)?.get("items")?.asJsonArray?.map { it.asJsonObject } ?: curation.items(remoteId, uid) ?: community.items(remoteId, uid)
    }

    /** The section a site link (resolve/flipboard/url/, the link encoded) names by its path: a topic's or section's remote id, a magazine's target; null for others. */
    private fun sitePath(remoteId: String) = remoteId.takeIf { it.startsWith("resolve/flipboard/url/") }
        ?.let { java.net.URI(java.net.URLDecoder.decode(it.substringAfter("url/"), "UTF-8")).path.orEmpty().trim('/') }
        ?.let { path -> path.takeIf { topic(it) != null || section(it) != null } ?: curation.remoteIdOf(path) }

    fun interleave(lists: List<List<JsonObject>>): List<JsonObject> =
        (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }.distinctBy { it["id"].asString }

    /** The section's metadata as a FeedSection. */
    private fun sectionMeta(remoteId: String, uid: Long): JsonObject = people.meta(remoteId, uid) ?: sitePath(remoteId)?.let { sectionMeta(it, uid) } ?: topic(remoteId)?.let { topic ->
        obj("remoteid" to remoteId, "title" to title(remoteId), "feedType" to "topic",
            "subsections" to topic["sections"].asJsonArray.map { topicInfo(it.asJsonObject["remoteid"].asString) })
    } ?: section(remoteId)?.let { obj("remoteid" to remoteId, "title" to it["title"], "description" to it["description"], "feedType" to "feed", "service" to it["service"]) }
    ?: curation.meta(remoteId) ?: community.meta(remoteId, uid) ?: obj("remoteid" to remoteId, "title" to "Cover Stories")

    private fun topicInfo(remoteId: String) =
        obj("remoteid" to remoteId, "title" to title(remoteId), "feedType" to if (topic(remoteId) != null) "topic" else "feed")

    /**
     * The feed of each of [sectionIds]: its metadata, the page of [limit] items from [pageKey] (an
     * offset; the page's last item carries the next one), and an end-of-stream item that says
     * whether more can be loaded. A known user's metadata comes first. The cover stories are those of the
     * followed sections and of [coverSections], the follows the app sends along that its state may not hold yet;
     * the user's later refreshes get them too, until the app's next state arrives.
     */
    fun updateFeed(uid: Long, sectionIds: List<String>, limit: Int, pageKey: String?, coverSections: List<String> = emptyList()): List<JsonObject> {
        // A remote id is "kind/name"; the server fails a request naming anything else.
        require(sectionIds.all { it.contains('/') }) { "Malformed section id in $sectionIds" }
        if (coverSections.isNotEmpty() && uid > 0) unsyncedFollows[uid] = coverSections
        val lines = mutableListOf<JsonObject>()
        if (uid in states || accounts.any { it.uid == uid }) lines += obj("type" to "userMetadata", "user" to user(uid))
        for (id in sectionIds) {
            val items = items(id, uid, (followed(uid) + coverSections + unsyncedFollows[uid].orEmpty()).distinct())?.filterNot { hidden(uid, id, it) }
            val end = obj("type" to "metadata", "sectionID" to id, "EOS" to true)
            if (items == null) {
                lines += end.apply { addProperty("noItemStatus", 404); addProperty("noItemsText", "There is no section $id") }
                continue
            }
            lines += obj("type" to "metadata", "sectionID" to id, "section" to sectionMeta(id, uid))
            curation.inviteLine(id)?.let { lines += it }
            if (pageKey == null) lines += people.recommendedTopics(id, uid).onEach { it.addProperty("sectionID", id) }
            val from = (pageKey?.toIntOrNull() ?: 0).coerceIn(0, items.size)
            val to = minOf(items.size, from + maxOf(limit, 0))
            for (i in from until to) {
                lines += items[i].deepCopy().apply {
                    addProperty("sectionID", id)
                    if (i == to - 1 && to < items.size) addProperty("nextPageKey", to.toString())
                }
            }
            end.addProperty("neverLoadMore", to >= items.size)
            if (items.isEmpty()) end.addProperty("noItemsText", "Nothing here yet")
            lines += end
        }
        return lines
    }

    /** A new item of the section [remoteId], posted now: the newest, first in its feed. */
    fun post(remoteId: String, item: JsonObject) {
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000)
        section(remoteId)!!["items"].asJsonArray.apply { add(item); for (i in size() - 1 downTo 1) set(i, get(i - 1)); set(0, item) }
    }

    /** The user as a UserInfo: the account as its one service, the state and its revision. */
    private fun user(uid: Long): JsonObject {
        val account = accounts.find { it.uid == uid }
        val services = listOfNotNull(account?.let {
            obj("service" to "flipboard", "userid" to uid.toString(), "email" to it.email, "name" to (it.realName ?: it.username), "screenname" to it.username,
                "profileImage" to profileImages[uid]?.let { url -> obj("largeURL" to url) })
        }) + accountState.serviceAccounts(uid) + listOfNotNull(Media.thanksAccount(uid))
        return obj("success" to true, "userid" to uid, "myServices" to services, "magazines" to curation.magazinesOf(uid),
            "state" to (states[uid] ?: obj("revision" to 0)), "stateRevisions" to obj("user" to revision(uid).toString()), "experiments" to JsonObject())
            .also { accountState.decorate(uid, it) }
    }

    fun userInfo(uid: Long): JsonObject =
        if (uid in states || accounts.any { it.uid == uid }) user(uid) else failure("There is no user $uid")

    private val profileImages = mutableMapOf<Long, String>()

    /** The account holder [uid] as a person: name, username and image; null for no account. */
    fun person(uid: Long): JsonObject? = accounts.find { it.uid == uid }?.let {
        obj("title" to (it.realName ?: it.username), "username" to it.username, "image" to profileImages[uid]?.let { url -> obj("largeURL" to url) })
    }

    /** Changes the given parts of an account's profile: its name, its username (when no other account has it), its image. */
    fun updateProfile(uid: Long, realName: String?, username: String?, image: String?): JsonObject {
        val account = accounts.find { it.uid == uid } ?: return failure("There is no account for user $uid")
        if (!username.isNullOrBlank() && !username.equals(account.username, true)) {
            if (account(username) != null) return failure("The username $username is taken")
            account.username = username
        }
        if (!realName.isNullOrBlank()) account.realName = realName
        if (!image.isNullOrBlank()) profileImages[uid] = image
        return user(uid)
    }

    private val apiTokens = mutableMapOf<Long, Pair<String, String>>()

    /** An API access token and its refresh token for an account holder, the same until the server restarts. */
    fun apiToken(uid: Long): JsonObject {
        if (accounts.none { it.uid == uid }) return failure("There is no account for user $uid")
        val (access, refresh) = apiTokens.getOrPut(uid) { java.util.UUID.randomUUID().toString() to java.util.UUID.randomUUID().toString() }
        return obj("success" to true, "access_token" to access, "refresh_token" to refresh)
    }

    private fun account(nameOrEmail: String) = accounts.find { it.email.equals(nameOrEmail, true) || it.username.equals(nameOrEmail, true) }

    fun login(nameOrEmail: String, password: String): JsonObject {
        val account = account(nameOrEmail) ?: return failure("There is no account for $nameOrEmail")
        return if (account.password == password) user(account.uid) else failure("Wrong password for $nameOrEmail")
    }

    /** Makes an account; an anonymous user keeps its uid, and so its state, for it. */
    fun connect(uid: Long, email: String, realName: String?, password: String): JsonObject {
        if (!email.contains('@')) return failure("$email is not an email address")
        if (account(email) != null) return failure("There is an account for $email already", EMAIL_TAKEN)
        if (password.length < passwordMinLength) return failure("The password needs at least $passwordMinLength characters")
        val owner = if (uid > 0 && accounts.none { it.uid == uid }) uid else newUid()
        val base = email.substringBefore('@').filter { it.isLetterOrDigit() }.lowercase().ifEmpty { "user" }
        val username = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { account(it) == null }
        accounts += Account(owner, email, username, realName?.takeIf { it.isNotBlank() }, password)
        return user(owner)
    }

    /** valid when the address can make a new account. */
    fun checkEmail(email: String): JsonObject = when {
        !email.contains('@') -> obj("success" to true, "valid" to false, "errormessage" to "$email is not an email address")
        account(email) != null -> obj("success" to true, "valid" to false, "errorcode" to EMAIL_TAKEN, "errormessage" to "There is an account for $email already")
        else -> obj("success" to true, "valid" to true)
    }

    fun checkUsername(username: String) =
        obj("success" to true, "username" to username, "available" to (username.isNotBlank() && account(username) == null))

    /** A UserState: the stored state, marked unmodified when the app has its revision; none when nothing is stored. */
    fun getState(uid: Long, revision: Int?): JsonObject {
        val state = states[uid] ?: return obj("success" to true, "userid" to uid)
        return obj("success" to true, "userid" to uid, "revision" to revision(uid),
            "state" to state.deepCopy().apply { addProperty("unmodified", revision == revision(uid)) })
    }

    /**
     * Stores the state of the body (a UserState) under the next revision, only when the app's
     * revision is the stored one; an anonymous app (uid 0) gets a new uid.
     */
    fun putState(uid: Long, revision: Int?, body: JsonObject?): JsonObject {
        val owner = if (uid > 0) uid else newUid()
        val stored = revision(owner)
        val sent = revision ?: body?.getAsJsonObject("state")?.get("revision")?.asInt ?: 0
        if (sent != stored) return failure("Revision $sent is not the current one").apply {
            addProperty("userid", owner); addProperty("revision", stored)
        }
        val data = body?.getAsJsonObject("state")?.get("data") ?: return failure("No state to store")
        states[owner] = obj("revision" to stored + 1, "data" to data)
        unsyncedFollows.remove(owner)
        return obj("success" to true, "userid" to owner, "revision" to stored + 1)
    }

    /** Topics for the first run: all of them, and the sections of followed topics that aren't followed yet. */
    fun recommendedBoards(uid: Long): JsonObject {
        val followed = followed(uid)
        val recommended = topics.filter { it["remoteid"].asString in followed }
            .flatMap { topic -> topic["sections"].asJsonArray.map { it.asJsonObject["remoteid"].asString } }.filter { it !in followed }
        return obj("success" to true, "editorialResults" to topics.map { topicInfo(it["remoteid"].asString) },
            "recommendedResults" to recommended.map { topicInfo(it) })
    }

    private fun favoritesOf(uid: Long) = favorites.getOrPut(uid) { Favorites() }

    /** A FavoritesResponse. */
    fun favorites(uid: Long) = favoritesOf(uid).let { obj("success" to true, "version" to it.version, "results" to it.sections) }

    private fun staleVersion(version: Int, favorites: Favorites) =
        if (version != favorites.version) "Favorites version $version is not the current one" else null

    /** Adds (remote id, title, image URL) entries not there yet; an AddFavoritesResponse. */
    fun addFavorites(uid: Long, version: Int, entries: List<Triple<String, String?, String?>>): JsonObject {
        val favs = favoritesOf(uid)
        val added = entries.filter { (id) -> favs.sections.none { it["remoteid"].asString == id } }.distinctBy { it.first }
        val stale = staleVersion(version, favs)
        val maxReached = stale == null && favs.sections.size + added.size > maxFavorites
        val refusal = stale ?: if (maxReached) "There can be no more than $maxFavorites favorites" else null
        if (refusal != null) return failure(refusal).apply { addProperty("maxReached", maxReached); add("favorites", favorites(uid)) }
        for ((id, title, image) in added) {
            favs.sections += obj("remoteid" to id, "title" to (title ?: title(id) ?: id),
                "feedType" to (if (topic(id) != null) "topic" else if (section(id) != null) "feed" else null), "image" to image?.let { obj("largeURL" to it) })
                .apply { curation.meta(id)?.entrySet()?.forEach { (k, v) -> if (!has(k)) add(k, v) }; if (curation.isCarousel(uid, id)) addProperty("dynamicFeed", true) }
        }
        if (added.isNotEmpty()) favs.version++
        return obj("success" to true, "favorites" to favorites(uid))
    }

    /** A FlapObjectResult whose result is the new version. */
    fun removeFavorites(uid: Long, version: Int, remoteIds: List<String>): JsonObject {
        val favs = favoritesOf(uid)
        staleVersion(version, favs)?.let { return failure(it) }
        if (!favs.sections.removeAll { it["remoteid"].asString in remoteIds }) return failure("$remoteIds are no favorites")
        return obj("success" to true, "result" to ++favs.version)
    }

    fun moveFavorite(uid: Long, version: Int, fromIndex: Int, toIndex: Int): JsonObject {
        val favs = favoritesOf(uid)
        staleVersion(version, favs)?.let { return failure(it) }
        if (fromIndex !in favs.sections.indices || toIndex !in favs.sections.indices) return failure("No favorite to move from $fromIndex to $toIndex")
        favs.sections.add(toIndex, favs.sections.removeAt(fromIndex))
        return obj("success" to true, "result" to ++favs.version)
    }

    /**
     * Items' article pages are the server's own: a sourceURL under [ARTICLE_HOST] (data.json's
     * stand-in host) is rewritten at start to [baseUrl]'s articles/<id>.html.
     */
    fun pointArticlesAt(baseUrl: String) {
        for (item in sections.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }) {
            // So are their images' URLs (img/<name>), which the server answers with its one plain picture.
            PICTURE_FIELDS.values.firstNotNullOfOrNull { item[it]?.asJsonObject }?.let { image ->
                for ((key, value) in image.entrySet().toList()) {
                    val link = value.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.startsWith(ARTICLE_HOST + "img/") } ?: continue
                    images += link.removePrefix(ARTICLE_HOST + "img/")
                    image.addProperty(key, baseUrl + link.removePrefix(ARTICLE_HOST))
                }
            }
            // A video's clip (media/<name>) is the server's own.
            item["h264URL"]?.asString?.takeIf { it.startsWith(ARTICLE_HOST) }?.let { item.addProperty("h264URL", baseUrl + it.removePrefix(ARTICLE_HOST)) }
            val url = item["sourceURL"]?.asString ?: continue
            if (url.startsWith(ARTICLE_HOST)) item.addProperty("sourceURL", "${baseUrl}articles/${url.removePrefix(ARTICLE_HOST)}.html")
        }
    }

    /** The names of the items' images, which the server serves under img/. */
    val images = mutableSetOf<String>()
    /** The item of a section whose id is [id] or, failing that, whose link is [url]. */
    fun item(id: String?, url: String? = null): JsonObject? = sections.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }
        .let { all -> all.find { id != null && it["id"].asString == id } ?: all.find { url != null && it["sourceURL"]?.asString == url } }

    /** The article page of the item [id]: its title and text as HTML; null for an unknown item. */
    fun article(id: String): String? {
        val item = sections.flatMap { it["items"].asJsonArray }.map { it.asJsonObject }.find { it["id"].asString == id } ?: return null
        val title = item["title"]?.asString.orEmpty().escapeHtml()
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>${item["text"]?.asString.orEmpty().escapeHtml()}</p></body></html>"
    }

    private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

private const val ARTICLE_HOST = "https://example.org/"

/** The field that an item of each type carries its picture in. */
private val PICTURE_FIELDS = mapOf("post" to "inlineImage", "video" to "posterImage")
