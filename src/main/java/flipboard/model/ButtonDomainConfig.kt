package flipboard.model

import app.store.JsonModel

/**
 * How links to the listed shopping domains open: whether they need a disclaimer first, and the
 * pub-ref query parameter added to them, its value mapped from the linking source's domain ("*" for any).
 */
class ButtonDomainConfig : JsonModel() {
    var domains: List<String> = emptyList()
    var requireDisclaimer: Boolean = false
    var pubRefParam: String? = null
    var pubRefMapping: Map<String, String> = emptyMap()

    /** A link opens with the commerce SDK when its registrable domain or its full host is listed. */
    fun shouldOpenWithButton(domain: String, host: String, queryParameters: Map<String, List<String?>>) =
        domain in domains || host in domains
}
