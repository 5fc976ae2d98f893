// A stand-in for the app's API server, on loopback, for runs and tests.
package apiserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.CRC32
import java.util.zip.InflaterInputStream
import java.util.zip.ZipException

/**
 * Serves the endpoints of [Store] under the paths of the app's FlapNetwork, where the segment after
 * the endpoint's name is the user id. [dir] holds data.json and the static files (static/).
 */
class ApiServer(port: Int = 0, private val dir: File = File("stubs/apiserver")) {
    private val store = Store(dir)
    private val social = Social(store) { baseUrl }
    private val push = Push()
    /** The ad server's stand-in, under ads/. */
    val ads = Ads(dir) { baseUrl }
    /** The issue tracker's stand-in, under tracker/. */
    val tracker = Tracker()
    /** config.json's values of the app's newest release (appLatestVersion, appMinimumVersion), set as a release is published. */
    val release = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        store.pointArticlesAt(baseUrl)
        store.images += ads.images
        // The default executor answers one request at a time, so the store needs no locks.
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Posts [item] (a FeedItem's JSON) to the section [remoteId], as its source publishes a new story. */
    fun post(remoteId: String, item: JsonObject) = store.post(remoteId, item)

    /** Puts [remoteId] on the home of user [uid] as the server's own carousel, as the server does for a feed it picks. */
    fun addCarousel(uid: Long, remoteId: String) = store.curation.addCarousel(uid, remoteId)

    /** Publishes a storyboard of user [uid] titled [title], as the server's storyboard tools do. */
    fun addStoryboard(uid: Long, title: String) = store.people.addStoryboard(uid, title)

    /** The notification tokens that the devices of user [uid] registered, which the server would push to. */
    fun notificationTokens(uid: Long) = push.tokens(uid)

    /** Sets the TV ("thanks") subscription level of user [uid], as a purchase on the TV service would; else they have none. */
    fun setTvSubscription(uid: Long, level: String) = Media.subscribe(uid, level)

    /** The Host and Cookie headers of each clip request (media/), in turn. */
    val mediaRequests get() = Media.requests

    private fun handle(exchange: HttpExchange) {
        exchange.responseHeaders.add("X-Flipboard-Server", "1")
        try {
            exchange.requestURI.path.trim('/').split('/').takeIf { it[0] == "tracker" }?.let { path ->
                return tracker.answer(exchange.requestMethod, path.drop(1), exchange.requestURI.query, exchange.requestHeaders.getFirst("Content-Type"),
                    exchange.requestBody.readBytes()).let { (code, body) -> send(exchange, code, gson.toJson(body).toByteArray()) }
            }
            val request = Request(exchange)
            val endpoint = request.segments.drop(1).take(2).joinToString("/")
            if (endpoint == "static/contentGuide.json" && request.param("premium") == "1") return sendStatic(exchange, "contentGuide.json", gson.toJson(store.tv.guide()))
            if (endpoint == "static/contentGuide.json") return sendStatic(exchange, "contentGuide.json", gson.toJson(store.discover.contentGuide(request.param("locale"))))
            if (endpoint == "static/config.json" && release.isNotEmpty()) return sendStatic(exchange, "config.json",
                JsonParser.parseString(File(dir, "static/config.json").readText()).asJsonObject.apply { release.forEach(::addProperty) }.toString())
            if (endpoint.startsWith("static/")) return sendStatic(exchange, request.segments.drop(2).joinToString("/"))
            if (request.segments.size == 2 && request.segments[0] == "avatars") return store.accountState.avatar(request.segments[1])
                ?.let { exchange.responseHeaders.add("Content-Type", "image/jpeg"); exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.write(it) }
                ?: send(exchange, 404, failure("No avatar").toString().toByteArray())
            if (request.segments.size == 3 && request.segments[0] == "services") return store.accountState.servicePage(request.segments[1], request.segments[2],
                if (exchange.requestMethod == "POST") mapOf("username" to request.param("username"), "password" to request.param("password")) else null).let { (code, location, page) ->
                location?.let { exchange.responseHeaders.add("Location", it) }
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(code, if (page.isEmpty()) -1 else page.toByteArray().size.toLong())
                exchange.responseBody.write(page.toByteArray())
            }
            if (request.segments.size == 2 && request.segments[0] == "articles") return sendArticle(exchange, request.segments[1].removeSuffix(".html"))
            if (request.segments.size == 2 && request.segments[0] == "img") return sendImage(exchange, request.segments[1])
            if (request.segments.size == 2 && request.segments[0] == "images") return social.image(baseUrl + request.segments.joinToString("/"))
                ?.let { exchange.responseHeaders.add("Content-Type", "image/jpeg"); exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.write(it) }
                ?: send(exchange, 404, failure("No image ${request.segments[1]}").toString().toByteArray())
            if (request.segments.size == 2 && request.segments[0] == "media") return Media.clip(request.segments[1], request.param("ms")?.toIntOrNull(),
                exchange.requestHeaders.getFirst("Host"), exchange.requestHeaders.getFirst("Cookie"))
                ?.let { exchange.responseHeaders.add("Content-Type", "audio/" + request.segments[1].substringAfterLast('.')); exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.write(it) }
                ?: send(exchange, 404, failure("No media ${request.segments[1]}").toString().toByteArray())
            if (request.segments.size == 2 && request.segments[0] == "help") return sendPage(exchange, Tools.helpPage(dir, request.segments[1]))
            if (request.segments.size == 3 && request.segments[0] == "ads" && request.segments[1] == "landing") return sendPage(exchange, ads.landing(request.segments[2]))
            val uid = request.segments.getOrNull(3)?.toLongOrNull() ?: 0
            store.noteUid(uid)
            val answer: JsonElement? = when (endpoint) {
                "users/updateFeed" -> return sendLines(exchange, social.feed(uid, store.discover.feeds(uid, store.accountState.updateFeed(uid, request.param("sections").orEmpty().split(',').filter { it.isNotBlank() },
                    request.param("limit")?.toIntOrNull() ?: 20, request.param("pageKey"),
                    request.param("coverSections").orEmpty().split(',').filter { it.isNotBlank() }))))
                "flipboard/login" -> store.login(request.param("username").orEmpty(), request.param("password").orEmpty())
                "flipboard/connect" -> store.connect(uid, request.param("email").orEmpty(), request.param("realName"), request.param("password").orEmpty())
                "flipboard/checkEmail" -> store.checkEmail(request.param("email").orEmpty())
                "flipboard/checkUsername" -> store.checkUsername(request.param("username").orEmpty())
                "flipboard/userInfo" -> store.userInfo(uid)
                "flipboard/updateAccountProfile" -> store.accountState.updateProfile(uid, request.param("realName"), request.param("username"), request.param("image"),
                    request.param("description"), request.param("privateProfile"))
                "flipboard/getApiToken" -> store.apiToken(uid)
                "flipboard/recommendBoards" -> store.recommendedBoards(uid)
                "social/getState" -> store.getState(uid, request.param("revision")?.toIntOrNull())
                "social/putState" -> store.putState(request.param("userid")?.toLongOrNull() ?: uid, request.param("revision")?.toIntOrNull(), request.json)
                "userstate/getCarouselFavorites" -> store.favorites(uid)
                "userstate/addCarouselFavorites" -> store.addFavorites(uid, request.version,
                    request.params("sections").map { Triple(it, null, null) } +
                        listOfNotNull(request.param("sectionId")?.let { Triple(it, request.param("title"), request.param("imageURL")) }))
                "userstate/removeCarouselFavorites" -> store.removeFavorites(uid, request.version,
                    request.params("sections").flatMap { it.split(',') }.filter { it.isNotBlank() })
                "userstate/moveCarouselFavorite" -> store.moveFavorite(uid, request.version,
                    request.param("fromIndex")?.toIntOrNull() ?: -1, request.param("toIndex")?.toIntOrNull() ?: -1)
                "flipboard/uploadImage" -> store.accountState.uploadAvatar(uid, request.bytes, baseUrl)
                "flipboard/changePassword" -> store.accountState.changePassword(uid, request.param("password").orEmpty(), request.param("newPassword").orEmpty())
                "flipboard/updateEmail" -> store.accountState.updateEmail(uid, request.param("email").orEmpty())
                "flipboard/deviceToken" -> store.accountState.deviceToken(request.param("token"))
                "flipboard/authorizeToken" -> store.accountState.authorizeToken(uid, request.param("token").orEmpty())
                "flipboard/loginWithToken" -> store.accountState.loginWithToken(uid, request.param("service").orEmpty(), request.param("access_token").orEmpty())
                "social/sectionList" -> store.accountState.sectionList(uid, request.param("service").orEmpty(), request.param("pageKey"))
                "social/follow" -> store.people.follow(uid, request.params("serviceUserid"))
                "social/unfollow" -> store.people.unfollow(uid, request.params("serviceUserid"))
                "social/block" -> store.people.block(uid, request.params("serviceUserid"), true)
                "social/unblock" -> store.people.block(uid, request.params("serviceUserid"), false)
                "social/blocks" -> store.people.blocks(uid)
                "social/followers" -> store.people.followersOf(uid, request.param("serviceUserid")?.toLongOrNull(), request.param("pageKey"))
                "social/flagItem" -> if (request.param("type") == "reportUser") store.people.report(uid, request.param("fuid"))
                    else social.flag(uid, request.param("type"), listOf("oid", "section", "url", "commentid", "fuid").associateWith { request.param(it) })
                "social/unreadCount" -> store.people.unreadCount(uid)
                "curator/magazines" -> store.people.magazines(request.param("ownerid")?.toLongOrNull() ?: uid)
                "curator/contributorMagazines" -> store.people.magazines(null, request.param("contributorid")?.toLongOrNull() ?: uid)
                "curator/moveMagazineAfterMagazine" -> store.people.moveMagazine(uid, request.param("moveId"), request.param("anchorId"))
                "packages/listPackages" -> store.people.storyboards(uid)
                "curator/createMagazine" -> store.curation.createMagazine(uid, request.param("title"), request.param("description"), request.param("magazineVisibility"))
                "flipboard/createBoard" -> store.curation.createBoard(uid, request.param("title"), request.param("description"), request.param("rootTopic"), request.params("addSection"))
                "flipboard/boards" -> store.curation.boards(uid, request.param("boardIds"))
                "flipboard/updateBoard" -> store.curation.updateBoard(uid, request.param("boardId"), request.param("version")?.toIntOrNull(), request.param("title"),
                    request.param("description"), request.params("addSection"), request.params("removeSection"), request.param("addExclusion"), request.params("addMagazines"))
                "flipboard/deleteBoards" -> store.curation.deleteBoard(uid, request.param("boardId"))
                "flipboard/customizeBoard" -> store.curation.customizeBoard(request.param("topicId"))
                "curator/editMagazine" -> store.curation.editMagazine(uid, request.param("target"), request.params("key"), request.params("value"))
                "curator/promoteToCover" -> store.curation.promoteToCover(uid, request.param("target"), request.param("oid"))
                "curator/destroyMagazine" -> store.curation.destroyMagazine(uid, request.param("target"))
                "social/comments" -> social.commentary(uid, listOfNotNull(request.param("oid")))
                "social/commentary", "social/activity" -> social.commentary(uid, request.params("oid")).also { store.people.addProfileMetrics(it) }
                "social/reply" -> social.comment(uid, request.param("oid").orEmpty(), request.param("text").orEmpty(), request.params("link"), request.param("parent"))
                "social/replyRemove" -> social.removeComment(uid, request.param("oid").orEmpty(), request.param("target").orEmpty())
                "social/vote" -> social.vote(uid, request.param("oid").orEmpty(), request.param("vote").orEmpty())
                "social/like", "social/unlike" -> social.like(uid, request.param("oid").orEmpty(), endpoint == "social/like")
                "flipboard/negativePreferences" -> social.negativePreference(uid, request.param("type"), request.param("entity"), request.param("undo") == "true")
                "community/member" -> store.community.groupsOf(uid)
                "social/compose" -> store.curation.compose(uid, request.param("message"), request.param("url"), request.params("target"), image = social.image(request.param("url").orEmpty()) != null)
                    ?: social.compose(uid, request.param("message"), request.param("url"), request.params("target"))
                "social/shareWithComment" -> store.curation.compose(uid, null, request.param("url"), request.params("target"), request.param("oid"))
                    ?: social.compose(uid, null, request.param("url"), request.params("target"), request.param("oid"))
                "social/shortenSection" -> if (request.param("createAction") != "invite") social.shortenSection(request.param("sectionid"), request.param("title"))
                    else store.curation.invite(uid, request.param("sectionid"))?.let { token -> social.shortenSection(request.param("sectionid"), request.param("title"))
                        .apply { addProperty("inviteToken", token); addProperty("result", this["result"].asString + "?inviteToken=$token") } } ?: failure("You can't invite contributors to this magazine")
                "social/reserveURL" -> social.reserveUrl(uid)
                "social/imageURL" -> social.uploadImage(request.param("reserved"), request.bytes)
                "social/sectionSearch" -> return sendLines(exchange, store.discover.search(request.param("q"), request.param("see_more")))
                "userstate/optoutCarouselFavorite" -> store.curation.optOutCarousels(uid, request.params("addSections"))
                "curator/magazineContributors" -> store.curation.contributors(request.param("sectionid"))
                "curator/acceptContributorInvite" -> store.curation.acceptInvite(uid, request.param("target"), request.param("inviteToken"))
                "curator/removeContributor" -> store.curation.removeContributor(uid, request.param("target"), request.param("contributorid"))
                "social/shortenURL" -> social.shortenUrl(request.param("url"))
                "social/lengthenURL" -> social.lengthenUrl(request.param("url"))
                "social/registerNotification" -> push.register(uid, request.param("registrationId"))
                "social/unregisterNotification" -> push.unregister(request.param("userid")?.toLongOrNull(), request.param("registrationId"))
                "v2/query", "v2/impression", "v2/click", "v2/metric", "track/impression", "track/click", "track/start", "track/firstQuartile", "track/midpoint",
                "track/thirdQuartile", "track/complete", "track/pause", "track/fullscreen", "v2/brandsafety" -> ads.answer(request.segments, endpoint, request::param)
                "flipboard/sectionContentGuide" -> store.discover.sectionGuide(request.param("section"))
                "social/getMyFlipboardLists" -> store.discover.nearby(request.param("lat")?.toDoubleOrNull(), request.param("lon")?.toDoubleOrNull())
                "community/join", "community/unjoin" -> store.community.join(uid, request.param("target"), endpoint == "community/join")
                "community/members" -> store.community.members(uid, request.param("target"), request.param("filter") == "experts",
                    request.param("limit")?.toIntOrNull() ?: 50, request.param("pageKey"))
                "users/isFlipboardTVEligible" -> store.tv.eligibility(uid)
                else -> null
            }
            if (answer == null) send(exchange, 404, failure("No endpoint ${exchange.requestURI.path}").toString().toByteArray())
            else send(exchange, 200, gson.toJson(answer).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, failure(e.toString()).toString().toByteArray())
        }
    }

    /** A file of static/ (or the [text] made for it), with an ETag of its content; a matching If-None-Match gets 304 and no body. */
    private fun sendStatic(exchange: HttpExchange, name: String, text: String? = null) {
        val file = File(dir, "static/$name")
        if (text == null && (name.contains('/') || name.startsWith(".") || !file.isFile)) {
            return send(exchange, 404, failure("No static file $name").toString().toByteArray())
        }
        val bytes = (text ?: file.readText()).replace(Tools.PAGE_HOST, baseUrl).toByteArray()
        val etag = "\"%08x-%x\"".format(CRC32().apply { update(bytes) }.value, bytes.size)
        exchange.responseHeaders.add("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            send(exchange, 200, bytes)
        }
    }

    /** The article page of an item, as HTML; an unknown item's page is a 404. */
    private fun sendArticle(exchange: HttpExchange, id: String) = sendPage(exchange, store.article(id))

    /** An HTML page; a null one is a 404. */
    private fun sendPage(exchange: HttpExchange, page: String?) {
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        val body = (page ?: "<!DOCTYPE html><html><body><h1>Not found</h1></body></html>").toByteArray()
        exchange.sendResponseHeaders(if (page == null) 404 else 200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** An item's image: each is the one plain picture image.jpg; a name no item has is a 404. */
    private fun sendImage(exchange: HttpExchange, name: String) {
        if (name !in store.images) return send(exchange, 404, failure("No image $name").toString().toByteArray())
        val bytes = File(dir, "image.jpg").readBytes()
        exchange.responseHeaders.add("Content-Type", "image/jpeg")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One JSON object a line, the form the app reads feeds in. */
    private fun sendLines(exchange: HttpExchange, lines: List<JsonElement>) =
        send(exchange, 200, lines.joinToString("") { gson.toJson(it) + "\n" }.toByteArray())

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The query and the body of a request: a form, or JSON (deflated when its Content-Encoding says so). */
    private class Request(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.trim('/').split('/')
        private val query = parseForm(exchange.requestURI.rawQuery)
        val bytes = exchange.requestBody.readBytes().let { raw ->
            if (exchange.requestHeaders.getFirst("Content-Encoding") != "deflate") raw
            else try {
                InflaterInputStream(raw.inputStream()).readBytes()
            } catch (e: ZipException) {
                raw
            }
        }
        private val body = bytes.toString(Charsets.UTF_8)
        private val image = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("image/")
        val json: JsonObject? = if (body.trimStart().startsWith("{")) JsonParser.parseString(body).asJsonObject else null
        private val form = if (json == null && !image) parseForm(body) else emptyMap()
        val version: Int
            get() = param("version")?.toIntOrNull() ?: 0

        fun params(name: String): List<String> = query[name].orEmpty() + form[name].orEmpty()

        fun param(name: String): String? = params(name).firstOrNull()

        private fun parseForm(text: String?): Map<String, List<String>> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }.groupBy({ it.first }, { it.second })
    }
}

/** Starts the server alone, on the port of the first argument or 8090, until it is killed. */
fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 8090)
    server.start()
    println(server.baseUrl)
}
