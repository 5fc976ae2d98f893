package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Item-backed package entries; the base is given isFullSpan followed by two constant true
 * flags, in that order.
 */
abstract class ItemPackageItem<out T : ValidItem<FeedItem>>(
  viewType: PackageFeedAdapter.Companion.ViewType,
  item: T,
  override val isInGroup: Boolean,
  isFullSpan: Boolean = false
) : PackageItem(
  viewType,
  isFullSpan,
  true,
  true
), GroupMember, ExpandableItem {

  val item: T = item

  /**
   * Expanded state lives only in memory on this object and starts collapsed.
   */
  private var selected = false
  override var isExpanded: Boolean
    get() = selected
    set(s) {
      selected = s
    }
}
