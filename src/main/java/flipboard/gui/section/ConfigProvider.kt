package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Names the app derives for an item from its config and its source where the server gives none.
 */
object ConfigProvider {
    /**
     * The publisher of [item]: the name of its service when services.json knows it, else the
     * domain of its source.
     */
    fun getPublisherName(item: FeedItem): String? {
        val service = item.service
        val serviceName = if (service != null && FlipboardManager.instance.hasConfigService(service)) {
            FlipboardManager.instance.getConfigService(service).name
        } else {
            null
        }
        return serviceName ?: item.sourceDomain
    }
}
