/*
 * Stand-in for the discover part of the app's API server (it can't be had): the section search over this server's
 * own state, its topics and their sections (data.json), the magazines users made and the people with accounts; the
 * content guide of those topics in the edition asked for, and the guide of one section (a board's).
 */
package apiserver

import com.google.gson.JsonObject

internal class Discover(private val store: Store) {
    /**
     * The hits of [query] whose title (or username) holds it, one category a line as the app streams them: topics
     * (data.json's topics and sections), magazines, profiles. [seeMore] names the one category asked for, all its hits;
     * without it every category with hits comes, its first [PAGE] hits and, when it has more, `moreResult` (what
     * see_more asks for them by). A blank query finds nothing.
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
            .map { (category, hits) -> (seeMore == null && hits.size > PAGE).let { paged ->
                obj("category" to category, "searchResultItems" to if (paged) hits.take(PAGE) else hits, "moreResult" to category.takeIf { paged }) } }
    }

    /**
     * The content guide (the app's contentGuide.json) of the edition of [locale]: a "new" folder of the topics, then a
     * folder of each topic's sections; the editions this server offers, the one of [locale] marked current.
     */
    fun contentGuide(locale: String?): JsonObject {
        fun section(it: JsonObject, subhead: String?) =
            obj("remoteid" to it["remoteid"], "title" to it["title"], "description" to it["description"], "feedType" to "topic", "subhead" to subhead)
        val folders = listOf(obj("groupid" to "new", "title" to "Topics", "sections" to store.topics.map { section(it, null) })) +
            store.topics.map { topic -> obj("groupid" to topic["remoteid"], "title" to topic["title"], "remoteid" to topic["remoteid"],
                "sections" to topic["sections"].asJsonArray.map { section(it.asJsonObject, "Sections") }) }
        return obj("sections" to folders, "editions" to EDITIONS.map { (tag, name) ->
            obj("displayName" to name, "language" to tag.substringBefore('_'), "locale" to tag, "currentEdition" to (tag == locale)) })
    }

    /**
     * The content guide of the section [remoteId] (`flipboard/sectionContentGuide`), groups of sections under a title:
     * a board's own sections (the user's state) under its title, then each topic of data.json that it is about (its
     * root topic, the topics it holds and those whose sections it holds) with the topic's other sections; a topic's or
     * a section's guide is the group of its topic. Groups without sections are left out.
     */
    fun sectionGuide(remoteId: String?): JsonObject {
        val board = remoteId?.let { store.curation.meta(it) }?.takeIf { it["feedType"]?.asString == "board" }
        val held = board?.getAsJsonArray("subsections")?.map { it.asJsonObject["remoteid"].asString } ?: listOfNotNull(remoteId)
        val about = held + listOfNotNull(board?.get("rootTopic")?.asJsonObject?.get("remoteid")?.asString)
        fun sectionsOf(topic: JsonObject) = topic["sections"].asJsonArray.map { it.asJsonObject }
        val topics = store.topics.filter { t -> about.any { id -> id == t["remoteid"].asString || sectionsOf(t).any { it["remoteid"].asString == id } } }
        if (board == null && topics.isEmpty()) return failure("There is no section $remoteId")
        fun row(id: String, title: String?, description: String?) = obj("remoteid" to id, "title" to title, "description" to description,
            "feedType" to if (id in store.topicIds()) "topic" else "feed", "service" to "flipboard")
        val own = board?.let { b -> obj("title" to b["title"], "sections" to held.map { row(it, store.title(it), null) }) }
        val related = topics.map { t -> obj("title" to t["title"], "sections" to sectionsOf(t).filter { it["remoteid"].asString !in held }
            .map { row(it["remoteid"].asString, it["title"].asString, it["description"]?.asString) }) }
        return obj("success" to true, "groups" to (listOfNotNull(own) + related).filter { it["sections"].asJsonArray.size() > 0 })
    }

    /** The places of data.json: a local section each, with its position. */
    private val places = com.google.gson.JsonParser.parseString(java.io.File(store.dir, "data.json").readText()).asJsonObject["places"].asJsonArray.map { it.asJsonObject }

    /**
     * The local sections near [lat], [lon]: the places within [NEARBY] km, nearest first; with none near, all places,
     * marked as the default ones.
     */
    fun nearby(lat: Double?, lon: Double?): JsonObject {
        fun km(p: JsonObject): Double {
            val (a, b) = Math.toRadians(lat ?: 0.0) to Math.toRadians(p["lat"].asDouble)
            val h = Math.pow(Math.sin((b - a) / 2), 2.0) + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(p["lon"].asDouble - (lon ?: 0.0)) / 2), 2.0)
            return 2 * 6371 * Math.asin(Math.sqrt(h))
        }
        val near = if (lat == null || lon == null) emptyList() else places.filter { km(it) <= NEARBY }.sortedBy { km(it) }
        return obj("success" to true, "defaultLocations" to near.isEmpty(),
            "results" to near.ifEmpty { places }.map { obj("remoteid" to it["remoteid"], "title" to it["title"], "feedType" to "feed") })
    }

    /**
     * [lines] of a feed with the stories related to its items: each item of a topic of data.json links them as its
     * "moreStoriesUser" section, related/<item id>, whose feed is one group of the other items of that topic. A
     * place's feed is its items.
     */
    fun feeds(uid: Long, lines: List<JsonObject>): List<JsonObject> = lines.flatMap { line ->
        fun topicOf(id: String?) = store.topics.find { t -> t["sections"].asJsonArray.any { s -> s.asJsonObject["items"].asJsonArray.any { it.asJsonObject["id"].asString == id } } }
        val related = line["sectionID"]?.asString?.takeIf { it.startsWith(RELATED) && line.has("noItemStatus") }?.removePrefix(RELATED)
        val place = places.find { line.has("noItemStatus") && it["remoteid"] == line["sectionID"] }
        when {
            place != null -> listOf(obj("type" to "metadata", "sectionID" to place["remoteid"], "section" to obj("remoteid" to place["remoteid"], "title" to place["title"], "feedType" to "feed"))) +
                place["items"].asJsonArray.map { it.asJsonObject.deepCopy().apply { add("sectionID", place["remoteid"]) } } +
                obj("type" to "metadata", "sectionID" to place["remoteid"], "EOS" to true, "neverLoadMore" to true)
            related != null -> listOfNotNull(topicOf(related)?.let { topic -> obj("type" to "group", "sectionID" to RELATED + related,
                "items" to store.items(topic["remoteid"].asString, uid).orEmpty().filter { it["id"].asString != related }) },
                obj("type" to "metadata", "sectionID" to RELATED + related, "EOS" to true, "neverLoadMore" to true))
            line.has("id") && topicOf(line["id"].asString) != null -> listOf(line.apply {
                add("sectionLinks", (get("sectionLinks")?.asJsonArray ?: com.google.gson.JsonArray()).apply {
                    add(obj("type" to "moreStoriesUser", "remoteid" to RELATED + line["id"].asString)) }) })
            else -> listOf(line)
        }
    }

    private companion object {
        const val PAGE = 3
        const val RELATED = "related/"
        const val NEARBY = 100.0
        /** The editions of the content guide: locale and name. */
        val EDITIONS = listOf("en_US" to "U.S. Edition", "en_UK" to "U.K. Edition", "fr_FR" to "Édition française", "de_DE" to "Deutsche Ausgabe")
    }

    private fun hit(remoteId: String, feedType: String, title: String, description: String?) =
        obj("remoteid" to remoteId, "feedType" to feedType, "title" to title, "description" to description, "service" to "flipboard")
}

private val discovers = java.util.WeakHashMap<Store, Discover>()

/** The discover part of [Store]'s server. */
internal val Store.discover: Discover get() = synchronized(discovers) { discovers.getOrPut(this) { Discover(this) } }
