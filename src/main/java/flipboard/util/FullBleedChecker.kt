package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager

/** Whether an item's image can fill a whole page of a given size. */
object FullBleedChecker {
    /**
     * True when [image] (none never can) of [item] can fill a page of [width] x [height] pixels: the item is not
     * nsfw, the image is marked fit for a full page, it is at least as large in dp as the page, and
     * its aspect ratio is within the configured tolerance of the page's.
     */
    @JvmStatic
    fun isFullBleed(item: ValidItem<FeedItem>, image: ValidImage?, width: Int, height: Int): Boolean {
        if (image == null || width <= 0 || height <= 0 || item.legacyItem.nsfw > 0 || !image.isSuitableForFullPage) {
            return false
        }
        val density = FlipboardManager.instance.resources.displayMetrics.density
        val widthDp = width / density
        val heightDp = height / density
        if (image.originalWidth < widthDp || image.originalHeight < heightDp) {
            return false
        }
        return Math.abs(image.aspectRatio() - widthDp / heightDp) < ConfigLoader.getConfig().imageMaxFullBleedRatioDifference
    }
}
