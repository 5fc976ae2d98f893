/*
 * Enum with a single constant that names a file, no bundled asset path, and extra parameters.
 */
package flipboard.service

enum class FeedSource(val filename: String, val bundledAssetPath: String?, val extraParams: Map<String, Any>?) {
    CONTENT_GUIDE("contentGuide.json", null, mapOf("tv" to 1))
}
