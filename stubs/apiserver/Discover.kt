/*
 * Stand-in for the discover part of the app's API server (it can't be had): the section search over this server's
 * own state, its topics and their sections (data.json), the magazines users made and the people with accounts.
 */
package apiserver

import com.google.gson.JsonObject

internal class Discover(private val store: Store) {
    /**
     * The hits of [query] whose title (or username) holds it, one category a line as the app streams them: topics
     * (data.json's topics and sections), magazines, profiles. [seeMore] names the one category asked for; without it
     * every category with hits comes. A blank query finds nothing.
     */
    fun search(query: String?, seeMore: String?): List<JsonObject> {
        val q = query?.trim().orEmpty()
        if (q.isEmpty()) return emptyList()
        fun String?.matches() = this?.contains(q, ignoreCase = true) == true
        val topics = store.topics.flatMap { listOf(it) + it["sections"].asJsonArray.map { s -> s.asJsonObject } }
            .filter { it["title"]?.asString.matches() }
            .map { hit(it["remoteid"].asString, "topic", it["title"].asString, it["description"]?.asString) }
        val magazines = store.accounts.flatMap { store.curation.magazinesOf(it.uid) }.filter { it["title"]?.asString.matches() }
            .map { hit(it["remoteid"].asString, "magazine", it["title"].asString, it["description"]?.takeIf { d -> d.isJsonPrimitive }?.asString) }
        val people = store.accounts.filter { it.realName.matches() || it.username.matches() }
            .map { hit("flipboard/user%2F${it.uid}", "profile", it.realName ?: it.username, "@${it.username}").apply { addProperty("userid", it.uid.toString()) } }
        return listOf("topic" to topics, "magazine" to magazines, "profile" to people)
            .filter { (category, hits) -> hits.isNotEmpty() && (seeMore == null || seeMore == category) }
            .map { (category, hits) -> obj("category" to category, "searchResultItems" to hits) }
    }

    private fun hit(remoteId: String, feedType: String, title: String, description: String?) =
        obj("remoteid" to remoteId, "feedType" to feedType, "title" to title, "description" to description, "service" to "flipboard")
}

private val discovers = java.util.WeakHashMap<Store, Discover>()

/** The discover part of [Store]'s server. */
internal val Store.discover: Discover get() = synchronized(discovers) { discovers.getOrPut(this) { Discover(this) } }
