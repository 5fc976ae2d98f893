/*
 * Placeholder that stands in for a hidden item, copying its span and spacing flags and its group
 * membership, and holding a message resource id and an expand state that starts collapsed.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.HIDDEN_ITEM
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Place holder item for an item that has been hidden from view
 */
internal class HiddenItem(originalItem: ItemPackageItem<out ValidItem<FeedItem>>, val messageResId: Int) : PackageItem(HIDDEN_ITEM, originalItem.isFullSpan(), originalItem.hasTopSpacing(), originalItem.hasBottomSpacing()), GroupMember, ExpandableItem {

    /**
     * Unchecked cast away from the out-projected type; erasure means it is not verified at
     * runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val originalItem = originalItem as ItemPackageItem<ValidItem<FeedItem>>
    override val isInGroup = originalItem.isInGroup
    override var isExpanded = false
}
