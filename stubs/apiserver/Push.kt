// Part of the API server stand-in: the push notification tokens that users' devices register.
package apiserver

import com.google.gson.JsonObject

/** The devices' notification tokens of each user, which the server would send its push messages to. */
internal class Push {
    private val tokens = mutableMapOf<Long, MutableSet<String>>()

    fun register(uid: Long, token: String?): JsonObject =
        if (uid == 0L || token.isNullOrBlank()) failure("No user or token to register") else obj("success" to tokens.getOrPut(uid) { mutableSetOf() }.add(token))

    fun unregister(uid: Long?, token: String?): JsonObject =
        if (uid == null || token.isNullOrBlank()) failure("No user or token to unregister") else obj("success" to (tokens[uid]?.remove(token) == true))

    fun tokens(uid: Long): Set<String> = tokens[uid].orEmpty()
}
