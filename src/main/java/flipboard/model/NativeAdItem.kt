package flipboard.model

/**
 * A clickable item that an ad delivered; it keeps the wrapped item's type, core and link.
 */
class NativeAdItem<T>(
    val item: ValidClickableItem<T>,
    val flintAd: Ad,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem<T>(item.type, item.core, item.sourceUrl)
