/*
 * The TV ("thanks") part of the API server stand-in: the premium sections of data.json (their feeds are the store's
 * sections), the premium content guide that lists them, and a user's eligibility for the TV home, which the user's
 * subscription level (Media's, set by a test's own call) decides.
 */
package apiserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

internal class Tv(private val store: Store) {
    /**
     * The premium content guide (contentGuide.json?premium=1): one folder, the group "premium", of the premium
     * sections; a category has no subhead, a publisher the subhead "Publishers".
     */
    fun guide(): JsonObject = obj("sections" to listOf(obj("groupid" to "premium", "title" to "TV", "sections" to premium(store.dir).map {
        obj("remoteid" to it["remoteid"], "title" to it["title"], "subhead" to it["subhead"], "feedType" to "feed", "service" to it["service"])
    })))

    /** Whether user [uid] may have the TV home: only a subscriber of the level "all". */
    fun eligibility(uid: Long) = obj("success" to true, "eligibility" to (Media.thanksAccount(uid)?.get("subscriptionLevel")?.asString == "all"))

    companion object {
        /** data.json's premium sections, with their items. */
        fun premium(dir: File): List<JsonObject> =
            JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject["premium"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
    }
}

private val tvs = java.util.WeakHashMap<Store, Tv>()

/** The TV part of [Store]'s server. */
internal val Store.tv: Tv get() = synchronized(tvs) { tvs.getOrPut(this) { Tv(this) } }
