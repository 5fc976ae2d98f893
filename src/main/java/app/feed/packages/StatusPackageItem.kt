/*
 * Wraps a status, with an optional embedded item, as a package entry. The embedded item becomes
 * the base item when present; otherwise the status itself does. The view type comes from the
 * embedded item and the size.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidItem.Size

internal class StatusPackageItem(
  val statusItem: StatusItem<FeedItem>,
  item: ValidItem<FeedItem>?,
  size: Size,
  private val index: Int?,
  isInGroup: Boolean
) : ItemPackageItem<ValidItem<FeedItem>>(
  viewTypeFor(size, item),
  item ?: statusItem,
  isInGroup
) {
  val embeddedItem = item?.let { FeedItemCard(it) }
  val text = statusItem.text
  /**
   * For example, index 2 gives "2.", and a null index gives no label.
   */
  val indexLabel = index?.let { "$it." }
  val sectionLinks = statusItem.sectionLinks

  companion object StatusViewTypeFactory {
    fun viewTypeFor(
      size: Size,
      item: ValidItem<FeedItem>?
    ): PackageFeedAdapter.Companion.ViewType =
      when {
        // Section-link embeds take priority over any size.
        item is SectionLinkItem -> PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION
        // An undefined size falls back to the feed's default size
        (if (size == Size.Undefined) PackageFeedAdapter.getDefaultSize() else size) == Size.Small ->
          PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
        else -> PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM
      }
  }
}
