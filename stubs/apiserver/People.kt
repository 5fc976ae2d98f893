// The people side of the API server stand-in (see ApiServer.kt): who follows whom, who blocks whom,
// reported users, each user's notifications with their read mark, magazines and storyboards.
package apiserver

import com.google.gson.JsonObject
import java.net.URLDecoder

/** A user's profile section is "flipboard/user/<uid>"; the notifications' feed is the curator's notifications, grouped or not. */
private val PROFILE = Regex("flipboard/user/(\\d+)")
private val POSTS = Regex("flipboard-_posts_:m:(\\d+)-0")
private val NOTIFICATIONS = listOf("auth/flipboard/curator%2Fnotifications", "auth/flipboard/curator%2Fnotifications%2Fgroup")

internal class People(private val store: Store) {
    private val follows = mutableMapOf<Long, MutableSet<Long>>()
    private val blocks = mutableMapOf<Long, MutableSet<Long>>()
    private val reports = mutableListOf<Pair<Long, Long>>()
    private val notifications = mutableMapOf<Long, MutableList<JsonObject>>()
    private val read = mutableMapOf<Long, Int>()
    private val magazines = mutableMapOf<Long, MutableList<JsonObject>>()
    private val contributors = mutableMapOf<String, MutableSet<Long>>()
    private val storyboards = mutableMapOf<Long, MutableList<JsonObject>>()

    private fun followed(uid: Long) = follows.getOrPut(uid) { linkedSetOf() }

    private fun blocked(uid: Long) = blocks.getOrPut(uid) { linkedSetOf() }

    /** The user [uid] as a FeedSectionLink to their profile, seen by [viewer]; null for no account. */
    fun link(uid: Long, viewer: Long): JsonObject? = store.person(uid)?.apply {
        addProperty("remoteid", "flipboard/user%2F$uid"); addProperty("type", "user"); addProperty("feedType", "profile")
        addProperty("service", "flipboard"); addProperty("userID", uid.toString())
        addProperty("isFollowingAuthor", uid in followed(viewer)); addProperty("authorFollowerCount", followers(uid).size)
    }

    private fun followers(uid: Long) = follows.filterValues { uid in it }.keys.toList()

    private fun ids(userIds: List<String>) = userIds.flatMap { it.split(',') }.mapNotNull { it.trim().toLongOrNull() }

    /** Follows each user named; none may be unknown, oneself, or one who blocks [uid]. Each followed user is notified. */
    fun follow(uid: Long, userIds: List<String>): JsonObject {
        val targets = ids(userIds)
        if (targets.isEmpty()) return failure("No user to follow")
        targets.find { store.person(it) == null || it == uid || uid in blocked(it) }?.let { return failure("User $it can't be followed") }
        for (target in targets) if (followed(uid).add(target)) {
            notify(target, uid, "followYou", "started following you", listOfNotNull(link(uid, target)))
        }
        return obj("success" to true)
    }

    /** Unfollowing no user (a topic or feed, which the app unfollows through the user's state) changes nothing. */
    fun unfollow(uid: Long, userIds: List<String>): JsonObject {
        followed(uid).removeAll(ids(userIds).toSet())
        return obj("success" to true)
    }

    /** Blocking someone also ends their follow of the blocker. */
    fun block(uid: Long, userIds: List<String>, block: Boolean): JsonObject {
        val targets = ids(userIds).filter { store.person(it) != null }
        if (targets.isEmpty()) return failure("No user to ${if (block) "block" else "unblock"}")
        if (block) targets.forEach { blocked(uid).add(it); followed(it).remove(uid) } else blocked(uid).removeAll(targets.toSet())
        return obj("success" to true)
    }

    /** A BlockedUsersResponse. */
    fun blocks(uid: Long) = obj("success" to true, "items" to blocked(uid).mapNotNull { link(it, uid) })

    fun isBlocked(uid: Long, by: Long) = uid in blocked(by)

    /** A UserListResult of [of]'s followers, [PAGE] at a time from the offset [pageKey]. */
    fun followersOf(uid: Long, of: Long?, pageKey: String?): JsonObject {
        if (of == null || store.person(of) == null) return failure("There is no user $of")
        val all = followers(of)
        val from = pageKey?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
        val to = minOf(all.size, from + PAGE)
        return obj("success" to true, "items" to all.subList(from, to).mapNotNull { link(it, uid) }, "pageKey" to if (to < all.size) to.toString() else null)
    }

    fun report(uid: Long, userId: String?): JsonObject {
        val target = userId?.toLongOrNull()?.takeIf { store.person(it) != null } ?: return failure("There is no user $userId")
        reports += uid to target
        return obj("success" to true)
    }

    /**
     * A notification to [uid] of what [from] did ([type]: followYou, like, comment, addedPost, ...), newest first, with the
     * [item] it is about; Social and Curation call it for likes, comments and flips of the user's items.
     */
    fun notify(uid: Long, from: Long, type: String, text: String, sectionLinks: List<JsonObject> = emptyList(), item: JsonObject? = null) {
        if (uid == from || from in blocked(uid)) return
        val author = store.person(from) ?: return
        val list = notifications.getOrPut(uid) { mutableListOf() }
        list.add(0, obj("type" to "status", "id" to "notification-$uid-${list.size + 1}", "notificationType" to type,
            "dateCreated" to System.currentTimeMillis() / 1000, "authorDisplayName" to author["title"], "authorUsername" to author["username"],
            "authorImage" to author["image"], "text" to "${author["title"].asString} $text", "sectionLinks" to sectionLinks,
            "referredByItems" to item?.let { listOf(it) }))
    }

    /** The user's notifications not read yet: those that came after the feed was last fetched. */
    fun unreadCount(uid: Long): JsonObject {
        val unread = (notifications[uid]?.size ?: 0) - (read[uid] ?: 0)
        return obj("success" to true, "unreadCounts" to NOTIFICATIONS.associateWith { unread })
    }

    /** The items of a people feed (notifications, fetched and so read; a profile), or null for any other section. */
    fun items(remoteId: String, uid: Long): List<JsonObject>? = when {
        remoteId in NOTIFICATIONS -> notifications[uid].orEmpty().toList().also { read[uid] = it.size }
        profileOf(remoteId) != null -> sidebar(profileOf(remoteId)!!, uid) + magazineItems(profileOf(remoteId)!!, uid)
        else -> null
    }

    /** A profile's sidebar: the person (name, username, image) and their counts (followers, following, magazines). */
    private fun sidebar(owner: Long, viewer: Long): List<JsonObject> {
        val link = link(owner, viewer) ?: return emptyList()
        val metrics = listOf(Triple("follower", "Followers", followers(owner).size), Triple("follow", "Following", followed(owner).size),
            Triple("magazineCount", "Magazines", magazines[owner].orEmpty().size))
            .map { (type, name, n) -> obj("type" to type, "displayName" to name, "raw" to n, "value" to n.toString()) }
        return listOf(obj("type" to "sidebar", "sidebarType" to "sidebar", "profileSectionLink" to link, "groups" to listOf(obj("groupId" to "profile",
            "renderHints" to listOf(obj("type" to "pageboxProfile", "style" to "profile")), "metrics" to metrics))),
            obj("type" to "sidebar", "sidebarType" to "EOS"))
    }

    /** The magazines [owner] made (a private one only for its owner), as the profile's items: each a section item that links to its magazine. */
    private fun magazineItems(owner: Long, viewer: Long) = magazines[owner].orEmpty().mapNotNull { store.curation.meta(it["remoteid"].asString) }
        .filter { it["magazineVisibility"]?.asString != "private" || owner == viewer }
        .map { m -> obj("type" to "section", "id" to m["remoteid"].asString, "title" to m["title"], "section" to m, "userid" to owner.toString(),
            "authorDisplayName" to m["authorDisplayName"], "sectionLinks" to listOf(obj("type" to "link", "remoteid" to m["remoteid"], "feedType" to "magazine",
                "title" to m["title"], "service" to "flipboard"))) }

    /** The metadata of a profile section as a FeedSection, or null for any other section. */
    fun meta(remoteId: String, uid: Long): JsonObject? {
        val owner = profileOf(remoteId) ?: return if (remoteId in NOTIFICATIONS) obj("remoteid" to remoteId, "title" to "Notifications") else null
        val person = store.person(owner) ?: return null
        return obj("remoteid" to remoteId, "feedType" to "profile", "service" to "flipboard", "userid" to owner.toString(), "title" to person["title"],
            "authorDisplayName" to person["title"], "authorUsername" to person["username"], "authorImage" to person["image"],
            "isBlockingAuthor" to isBlocked(owner, uid))
    }

    private fun profileOf(remoteId: String) = PROFILE.matchEntire(URLDecoder.decode(remoteId, "UTF-8"))?.groupValues?.get(1)?.toLongOrNull()

    /** A MagazineListResult: the magazines [owner] made, or those [contributor] contributes to. */
    fun magazines(owner: Long?, contributor: Long? = null) = obj("success" to true, "magazines" to
        (if (contributor != null) magazines.values.flatten().filter { contributor in contributors[it["remoteid"].asString].orEmpty() } else magazines[owner].orEmpty())
            .mapNotNull { store.curation.meta(it["remoteid"].asString) })

    /** [uid] joins (or leaves) the contributors of the magazine [remoteId]. */
    fun contribute(uid: Long, remoteId: String, joins: Boolean) = contributors.getOrPut(remoteId) { mutableSetOf() }.let { if (joins) it += uid else it -= uid }

    /** Adds a magazine of [uid] (a Magazine's JSON) first in their list; Curation calls it for each one made, whose current form is listed. */
    fun addMagazine(uid: Long, magazine: JsonObject) = magazines.getOrPut(uid) { mutableListOf() }.add(0, magazine)

    /** Moves the user's magazine [moveId] to just after [anchorId] (to the front without one). */
    fun moveMagazine(uid: Long, moveId: String?, anchorId: String?): JsonObject {
        val list = magazines[uid] ?: return failure("User $uid has no magazines")
        val named = { id: String?, it: JsonObject -> it["magazineTarget"]?.asString == id || it["remoteid"]?.asString == id }
        val moved = list.find { named(moveId, it) } ?: return failure("No magazine $moveId")
        if (anchorId != null && list.none { it !== moved && named(anchorId, it) }) return failure("No magazine $anchorId")
        list.remove(moved)
        list.add(list.indexOfFirst { named(anchorId, it) } + 1, moved)
        return obj("success" to true)
    }

    /** A user's own posts item ("flipboard-_posts_:m:<uid>-0") carries their profile's metrics in the commentary answer [result]. */
    fun addProfileMetrics(result: JsonObject) = result.getAsJsonArray("items")?.map { it.asJsonObject }?.forEach { item ->
        val owner = POSTS.matchEntire(item["id"].asString)?.groupValues?.get(1)?.toLongOrNull() ?: return@forEach
        item.add("profileMetrics", gson.toJsonTree(listOf(obj("type" to "follower", "raw" to followers(owner).size, "value" to followers(owner).size.toString()),
            obj("type" to "packageCount", "raw" to storyboards[owner].orEmpty().size, "value" to storyboards[owner].orEmpty().size.toString()))))
    }

    /**
     * The sidebar of a topic's or feed's first page: the topic and its sections that [uid] doesn't follow yet (the section
     * itself aside), which the app shows as its follow card (usageType recommended_topics) after the pageIndex'th page.
     */
    fun recommendedTopics(remoteId: String, uid: Long): List<JsonObject> {
        val topic = store.topics.map { it["remoteid"].asString }.find { it == remoteId || remoteId in store.subsections(it).orEmpty() } ?: return emptyList()
        val ids = listOf(topic) + store.subsections(topic).orEmpty() - store.followed(uid).toSet() - remoteId
        if (ids.isEmpty()) return emptyList()
        return listOf(obj("type" to "sidebar", "sidebarType" to "sidebar", "groups" to listOf(obj("groupId" to "recommended-$remoteId",
            "usageType" to "recommended_topics", "renderHints" to listOf(obj("type" to "pageboxList", "pageIndex" to 1)),
            "items" to ids.map { obj("remoteid" to it, "title" to store.title(it), "feedType" to if (it == topic) "topic" else "feed", "service" to "flipboard") }))),
            obj("type" to "sidebar", "sidebarType" to "EOS"))
    }

    /** Publishes a storyboard of [uid] titled [title], newest first: the server's storyboard tools make them, not the app. */
    fun addStoryboard(uid: Long, title: String) = storyboards.getOrPut(uid) { mutableListOf() }
        .add(0, obj("remoteid" to "flipboard/package%2F${storyboards.values.sumOf { it.size } + 1}", "feedType" to "package", "title" to title))

    /** A ListStoryboardsResponse of the user's storyboards. */
    fun storyboards(uid: Long) = obj("success" to true, "packages" to storyboards[uid].orEmpty())
}

private const val PAGE = 20
