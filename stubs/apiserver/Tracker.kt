// A stand-in for the issue tracker that the internal build's bug reports go to (flipboard/jira: JiraClient, JiraApi),
// served by the API server stand-in under tracker/ on loopback: it keeps the issues it is sent and their attachments,
// and searches its users.
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class Tracker {
    class Issue(val key: String, val fields: JsonObject) {
        /** Each attachment's file name and content, in the order they came. */
        val attachments = linkedMapOf<String, ByteArray>()
    }

    /** The tracker's people: account id to display name. */
    private val users = linkedMapOf("5b10a2844c20165700ede21f" to "Dana Developer", "5b10ac8d82e05b22cc7d4ef5" to "Quinn Tester")
    val issues = mutableListOf<Issue>()

    /** The answer's status and body to a request of [method] at tracker/[path] (after tracker/) with the decoded [query]. */
    fun answer(method: String, path: List<String>, query: String?, contentType: String?, body: ByteArray): Pair<Int, JsonElement> = when {
        method == "GET" && path == listOf("user", "search") -> 200 to JsonArray().apply {
            val q = query.orEmpty().split('&').find { it.startsWith("query=") }.orEmpty().removePrefix("query=").lowercase()
            users.filter { q.isNotEmpty() && it.value.lowercase().contains(q) }
                .forEach { (id, name) -> add(JsonObject().apply { addProperty("accountId", id); addProperty("displayName", name) }) }
        }
        method == "POST" && path == listOf("issue") -> create(JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject["fields"].asJsonObject)
        method == "POST" && path.size == 3 && path[0] == "issue" && path[2] == "attachments" -> issues.find { it.key == path[1] }
            ?.let { issue -> parts(contentType, body).forEach { issue.attachments[it.first] = it.second }; 200 to JsonArray().apply { issue.attachments.keys.forEach(::add) } }
            ?: (404 to errors("Issue does not exist: ${path[1]}"))
        else -> 404 to errors("No tracker endpoint ${path.joinToString("/")}")
    }

    /** A new issue of [fields]; refused, as the tracker does, without a summary or with a reporter it doesn't know. */
    private fun create(fields: JsonObject): Pair<Int, JsonElement> {
        val summary = fields["summary"]?.asString.orEmpty()
        val reporter = fields["reporter"]?.asJsonObject?.get("id")?.asString
        if (summary.isBlank()) return 400 to errors(field = "summary", message = "You must specify a summary of the issue.")
        if (reporter !in users) return 400 to errors(field = "reporter", message = "The reporter specified is not a user.")
        val key = "APP-${issues.size + 1}"
        issues.add(Issue(key, fields))
        return 201 to JsonObject().apply { addProperty("id", (10000 + issues.size).toString()); addProperty("key", key) }
    }

    private fun errors(message: String, field: String? = null) = JsonObject().apply {
        add("errorMessages", JsonArray().apply { if (field == null) add(message) })
        add("errors", JsonObject().apply { if (field != null) addProperty(field, message) })
    }

    /** The file name and bytes of each part of a multipart/form-data [body]. */
    private fun parts(contentType: String?, body: ByteArray): List<Pair<String, ByteArray>> {
        val boundary = "--" + (contentType?.substringAfter("boundary=", "") ?: return emptyList())
        val text = body.toString(Charsets.ISO_8859_1)
        return text.split(boundary).mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("filename=\"([^\"]+)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }
}
