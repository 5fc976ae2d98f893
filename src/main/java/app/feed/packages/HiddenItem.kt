package app.feed.packages

import app.feed.packages.PackageViewTypes.Types.ViewType.HIDDEN_ITEM
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Place holder item for an item that has been hidden from view
 */
internal class HiddenItem(originalItem: ItemPackageItem<out ValidItem<FeedItem>>, val position: Int) : PackageItem(HIDDEN_ITEM, originalItem.isFlagB, originalItem.isFlagC, originalItem.isFlagD), GroupMember, ExpandableItem {

    /**
     * The cast only narrows the variance of the type argument. The runtime object is unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    val originalItem = originalItem as ItemPackageItem<ValidItem<FeedItem>>
    /**
     * This copies the wrapped item's group membership so grouping logic treats the placeholder
     * like the hidden item.
     */
    override val isInGroup = originalItem.isInGroup
    private var isExpanded = false

    override fun setExpanded(expand: Boolean) {
        isExpanded = expand
    }

    override fun isExpanded() = isExpanded
}
