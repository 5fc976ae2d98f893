// The community groups of the API server stand-in (see ApiServer.kt): a group gathers readers around a section of
// data.json, in memory.
package apiserver

import com.google.gson.JsonObject

/**
 * The group community/NAME is about the section feed/NAME, whose items make its feed; users join it through its
 * target group/NAME. Its experts are the members who curate a magazine of their own.
 */
internal class Community(private val store: Store) {
    private val members = mutableMapOf<String, MutableList<Long>>()

    private fun source(remoteId: String) = remoteId.takeIf { it.startsWith("community/") }?.let { "feed/" + it.substringAfter('/') }?.takeIf { store.title(it) != null }

    private fun group(target: String?) = target?.takeIf { it.startsWith("group/") }?.let { "community/" + it.substringAfter('/') }?.takeIf { source(it) != null }

    /** The group as a Magazine of the user's communities: its target is what joining names. */
    private fun json(remoteId: String) = obj("remoteid" to remoteId, "feedType" to "community", "title" to store.title(source(remoteId)!!),
        "service" to "flipboard", "magazineTarget" to "group/" + remoteId.substringAfter('/'))

    /** The group's metadata as a FeedSection, for [uid] a member or not; null for other sections. */
    fun meta(remoteId: String, uid: Long): JsonObject? = source(remoteId)?.let {
        json(remoteId).apply { addProperty("joinTarget", get("magazineTarget").asString); addProperty("isMember", uid in members[remoteId].orEmpty()) }
    }

    /** The group's sidebar (its count of members) and the items of its section; null for other sections. */
    fun items(remoteId: String, uid: Long): List<JsonObject>? = source(remoteId)?.let { feed ->
        val count = members[remoteId].orEmpty().size
        listOf(obj("type" to "sidebar", "sidebarType" to "sidebar", "groups" to listOf(obj("groupId" to "community", "usageType" to "magazines",
            "renderHints" to listOf(obj("type" to "sidebar")), "items" to emptyList<Any>(),
            "metrics" to listOf(obj("type" to "contributors", "displayName" to "Members", "raw" to count, "value" to count.toString()))))),
            obj("type" to "sidebar", "sidebarType" to "EOS")) + store.items(feed, uid).orEmpty()
    }

    /** The user joins (or leaves) the group of [target]; a CommunityListResult of the user's groups. */
    fun join(uid: Long, target: String?, joins: Boolean): JsonObject {
        val remoteId = group(target) ?: return failure("There is no group $target")
        members.getOrPut(remoteId) { mutableListOf() }.let { if (!joins) it -= uid else if (uid !in it) it += uid }
        return groupsOf(uid)
    }

    fun groupsOf(uid: Long) = obj("success" to true, "communities" to members.filterValues { uid in it }.keys.map { json(it) })

    /** A page of [limit] of the group's members, or of its experts, in the order they joined; a ContributorsResponse. */
    fun members(uid: Long, target: String?, experts: Boolean, limit: Int, pageKey: String?): JsonObject {
        val remoteId = group(target) ?: return failure("There is no group $target")
        val list = members[remoteId].orEmpty().filter { !experts || store.curation.magazinesOf(it).isNotEmpty() }
        val from = (pageKey?.toIntOrNull() ?: 0).coerceIn(0, list.size)
        val to = minOf(list.size, from + maxOf(limit, 1))
        return obj("success" to true, "pageKey" to to.takeIf { it < list.size }?.toString(), "contributors" to list.subList(from, to).mapNotNull { id -> store.person(id)?.let { p ->
            obj("type" to "member", "userid" to id.toString(), "authorDisplayName" to p["title"]?.asString, "authorUsername" to p["username"]?.asString,
                "authorDescription" to store.accountState.description(id), "sectionLinks" to listOfNotNull(store.people.link(id, uid))) } })
    }
}
