// The account part of the stand-in for the app's API server (see ApiServer.kt): profile details,
// avatars, password and email changes, connected content services and authorized devices.
package apiserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

/** The accounts' state beyond [Store]'s: each answer is computed from it and the request. */
internal class AccountState(private val store: Store) {
    private val descriptions = mutableMapOf<Long, String>()
    private val privateProfiles = mutableSetOf<Long>()
    private val confirmedEmails = mutableSetOf<Long>()
    private val avatars = mutableMapOf<String, ByteArray>()

    /** Adds this state to a UserInfo of [uid]: the flipboard service's description and email confirmation, the private flag. */
    fun decorate(uid: Long, user: JsonObject) {
        user.addProperty("privateProfile", uid in privateProfiles)
        user.getAsJsonArray("myServices").map { it.asJsonObject }.find { it["service"].asString == "flipboard" }?.apply {
            addProperty("description", descriptions[uid])
            addProperty("confirmedEmail", uid in confirmedEmails)
        }
    }

    fun description(uid: Long) = descriptions[uid]

    /** Store's profile change, then the description and the private flag when the request names them. */
    fun updateProfile(uid: Long, realName: String?, username: String?, image: String?, description: String?, privateProfile: String?): JsonObject {
        val answer = store.updateProfile(uid, realName, username, image)
        if (answer["success"]?.asBoolean != true) return answer
        description?.let { descriptions[uid] = it }
        privateProfile?.let { if (it.toBoolean()) privateProfiles += uid else privateProfiles -= uid }
        return store.userInfo(uid)
    }

    /** Keeps an uploaded avatar image; the result is the URL the server serves it at. */
    fun uploadAvatar(uid: Long, image: ByteArray, baseUrl: String): JsonObject {
        if (store.accounts.none { it.uid == uid }) return failure("There is no account for user $uid")
        if (image.isEmpty()) return failure("No image")
        val name = "$uid-${UUID.randomUUID()}.jpg"
        avatars[name] = image
        return obj("success" to true, "result" to "${baseUrl}avatars/$name")
    }

    fun avatar(name: String): ByteArray? = avatars[name]

    /** A FlipboardBaseResponse: the new password replaces the old one when the old one is right. */
    fun changePassword(uid: Long, password: String, newPassword: String): JsonObject {
        val minLength = store.passwordMinLength
        val account = store.accounts.find { it.uid == uid } ?: return failure("There is no account for user $uid")
        if (account.password != password) return failure("The current password is wrong")
        if (newPassword.length < minLength) return failure("The password needs at least $minLength characters")
        account.password = newPassword
        return obj("success" to true)
    }

    /** A FlapObjectResult of the address: the account's email is now [email]; a changed address is unconfirmed again (no mail goes out). */
    fun updateEmail(uid: Long, email: String): JsonObject {
        val account = store.accounts.find { it.uid == uid } ?: return failure("There is no account for user $uid")
        if (!email.contains('@')) return failure("$email is not an email address")
        if (store.accounts.any { it !== account && it.email.equals(email, true) }) return failure("There is an account for $email already")
        if (!account.email.equals(email, true)) confirmedEmails -= uid
        account.email = email
        return obj("success" to true, "result" to email)
    }

    /** Another device's sign-in codes: the user id that authorized each, null while none has. */
    private val deviceTokens = mutableMapOf<String, Long?>()

    /** For the other device: a new code to show (as a link in a QR code), or the state of the code [token]. */
    fun deviceToken(token: String?): JsonObject {
        if (token == null) return UUID.randomUUID().toString().let { deviceTokens[it] = null; obj("success" to true, "token" to it, "url" to "flipboard://authorize?token=$it") }
        if (token !in deviceTokens) return failure("There is no code $token")
        return obj("success" to true, "token" to token, "authorized" to (deviceTokens[token] != null), "userid" to deviceTokens[token])
    }

    /** A FlapObjectResult: the user signs the other device in with its code, once. */
    fun authorizeToken(uid: Long, token: String): JsonObject {
        if (store.accounts.none { it.uid == uid }) return failure("There is no account for user $uid")
        if (token !in deviceTokens || deviceTokens[token] != null) return failure("The code $token is unknown or used")
        deviceTokens[token] = uid
        return obj("success" to true)
    }

    /** The content services of services.json (all but the app's own), by id: their names. */
    private val services: Map<String, String> = File(store.dir, "static/services.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject["services"].asJsonArray.map { s -> s.asJsonObject } }.orEmpty()
        .filter { it["id"].asString != "flipboard" }.associate { it["id"].asString to (it["name"]?.asString ?: it["id"].asString) }

    /** Each service's own accounts (username to password), the tokens it gave (token to service and username) and the users' connections. */
    private val serviceUsers = mutableMapOf<String, MutableMap<String, String>>()
    private val serviceTokens = mutableMapOf<String, Pair<String, String>>()
    private val connections = mutableMapOf<Long, MutableMap<String, String>>()

    private fun connection(uid: Long, service: String) = connections[uid]?.get(service)?.let { serviceTokens[it] }

    /** The user's connected services, as UserInfo's myServices lists them. */
    fun serviceAccounts(uid: Long): List<JsonObject> = connections[uid].orEmpty().keys.mapNotNull { service ->
        connection(uid, service)?.let { (_, name) -> obj("service" to service, "userid" to name, "name" to name, "screenname" to name) }
    }

    /**
     * The service's own login page: [form] null shows it; a sent form signs in (a new username
     * signs up with its password) and goes on to services/<id>/done with a new token. A form sent
     * to its logout page signs the user out of every app: the tokens it gave them no longer hold.
     * Answers (status, location or null, page).
     */
    fun servicePage(service: String, page: String, form: Map<String, String?>?): Triple<Int, String?, String> {
        val name = services[service] ?: return Triple(404, null, "No service $service")
        if (page == "done") return Triple(200, null, "<html><body><p>Signed in to $name.</p></body></html>")
        if (page == "logout" && form != null && serviceUsers[service]?.get(form["username"]) == form["password"]) {
            serviceTokens.values.removeAll { it == service to form["username"] }
            return Triple(200, null, "<html><body><p>Signed out of $name in every app.</p></body></html>")
        }
        var error = ""
        if (form != null) {
            val username = form["username"].orEmpty()
            val users = serviceUsers.getOrPut(service) { mutableMapOf() }
            val password = users.getOrPut(username) { form["password"].orEmpty() }
            if (username.isNotBlank() && password.isNotEmpty() && password == form["password"]) {
                val token = UUID.randomUUID().toString()
                serviceTokens[token] = service to username
                return Triple(302, "done?token=$token", "")
            }
            error = "<p>Wrong username or password.</p>"
        }
        return Triple(200, null, "<html><body><h1>Log in to $name</h1>$error<form method=\"post\" action=\"login\">" +
            "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>")
    }

    /** Connects the service of a token its login page gave to the user; the UserInfo lists it. */
    fun loginWithToken(uid: Long, service: String, token: String): JsonObject {
        if (store.accounts.none { it.uid == uid }) return failure("There is no account for user $uid")
        if (serviceTokens[token]?.first != service) return failure("The token is not one of $service")
        connections.getOrPut(uid) { mutableMapOf() }[service] = token
        return store.userInfo(uid)
    }

    /** The service of a section id: the service's own section is its id, its other sections are "auth/<service>/<topic>". */
    private fun serviceOf(id: String) = if (id.startsWith("auth/")) id.split('/')[1] else id

    /** A service's sections, one a topic: a page of [PAGE] from the offset [pageKey]. */
    fun sectionList(uid: Long, service: String, pageKey: String?): JsonObject {
        if (connection(uid, service) == null) return failure("Not connected to $service")
        val from = pageKey?.toIntOrNull() ?: 0
        val page = store.topics.drop(from).take(PAGE).map {
            obj("remoteid" to "auth/$service/" + it["remoteid"].asString.substringAfter('/'), "title" to it["title"], "service" to service)
        }
        return obj("success" to true, "items" to page, "pageKey" to (from + PAGE).takeIf { it < store.topics.size }?.toString())
    }

    /** Store's feeds, with the services' sections: a connected user's are the topics' items, others are asked to log in again. */
    fun updateFeed(uid: Long, sectionIds: List<String>, limit: Int, pageKey: String?, coverSections: List<String>): List<JsonObject> {
        val own = sectionIds.filter { serviceOf(it) in services }
        return store.updateFeed(uid, sectionIds - own.toSet(), limit, pageKey, coverSections) + own.flatMap { serviceFeed(uid, it, limit, pageKey) }
    }

    private fun serviceFeed(uid: Long, id: String, limit: Int, pageKey: String?): List<JsonObject> {
        val service = serviceOf(id)
        val end = obj("type" to "metadata", "sectionID" to id, "EOS" to true)
        if (connection(uid, service) == null) return listOf(end.apply { addProperty("action", "relogin"); addProperty("message", "Log in to ${services[service]} again") })
        val topics = store.topics.filter { id == service || it["remoteid"].asString.substringAfter('/') == id.substringAfterLast('/') }
        val lists = topics.mapNotNull { store.items(it["remoteid"].asString, uid) }
        val items = (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }
        val from = (pageKey?.toIntOrNull() ?: 0).coerceIn(0, items.size)
        val to = minOf(items.size, from + maxOf(limit, 0))
        val title = if (id == service) services[service] else topics.firstOrNull()?.get("title")?.asString
        return listOf(obj("type" to "metadata", "sectionID" to id, "section" to obj("remoteid" to id, "title" to title, "service" to service, "feedType" to "feed"))) +
            (from until to).map { i -> items[i].deepCopy().apply { addProperty("sectionID", id); if (i == to - 1 && to < items.size) addProperty("nextPageKey", to.toString()) } } +
            end.apply { addProperty("neverLoadMore", to >= items.size) }
    }
}

private const val PAGE = 5
