package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.ConfigLoader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.allowedToSaveImage(): Boolean {
    val image: Image? = availableImage
    // Both the item and its image must allow saving, and there must be an image.
    var bool = canSaveImage && image != null && image.canSaveImage

    // Does the hostname match a forbidden domain name?
    // Items without a source URL are not allowed to save the image
    return sourceURL?.let {
        // Hosts that fail to parse skip the domain check and fall back to the save flags alone.
        val host = it.toHttpUrlOrNull()?.host?.lowercase()?.removePrefix("www.")
        if (host != null) {
            for (domainName in ConfigLoader.getConfig().photoSaveDomainBlacklist) {
                if (host == domainName.replace("www.".toRegex(), "")) {
                    return false
                }
            }
        }
        bool
    } ?: false
}
