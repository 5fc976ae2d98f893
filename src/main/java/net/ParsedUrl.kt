package net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The parts of a URL the app reads; null from [parse] when the text is no http(s) URL.
 */
class ParsedUrl private constructor(val host: String) {
    companion object {
        fun parse(url: String): ParsedUrl? = url.toHttpUrlOrNull()?.let { ParsedUrl(it.host) }
    }
}
