package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Removes brand unsafe items from the sequence
 *
 */
fun Sequence<FeedItem>.filterForInternalListBrandSafety(
    precedingGroups: List<Group>,
): Sequence<FeedItem> {
    // These two variables are state shared by the lazy sequence; items must be consumed in order
    // and the sequence iterated only once, or earlier items leak into later checks.
    var currentItemWithEnabledAd: FeedItem? = null
    val precedingItems = ArrayList<FeedItem>()
    // Only the last REGULAR page among the preceding groups is compared against.
    val previousRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }

    return filter { feedItem ->
        BrandSafetyChecker.isSafeAgainstAllGroupItems(
            item = feedItem,
            precedingRegularGroup = previousRegularGroup,
        )
    }.filter { feedItem ->
        if (feedItem.isGroup()) {
            // A group with a null item list is dropped.
            feedItem.items?.all {
                BrandSafetyChecker.isSafeAgainstGroupAd(
                    item = it,
                    precedingRegularGroup = previousRegularGroup,
                )
            } ?: false
        } else {
            BrandSafetyChecker.isSafeAgainstGroupAd(
                item = feedItem,
                precedingRegularGroup = previousRegularGroup,
            )
        }
    }.onEach { itemToPaginate ->
        if (itemToPaginate.adHolder?.brandSafetyKeys != null) {
            // onEach runs before the last filter for each item, so an item with keys becomes the
            // current ad holder before its own check, and an item without keys is already in
            // precedingItems when checked.
            currentItemWithEnabledAd = itemToPaginate
        } else {
            // Items are recorded here even if the next filter drops them, and the list is never
            // reset once an ad item appears.
            precedingItems += itemToPaginate
        }
    }.filter { itemToPaginate ->
        val adHolder = itemToPaginate.adHolder
        val brandSafetyKeys = adHolder?.brandSafetyKeys
        if (brandSafetyKeys != null) {
            // If the current item has an ad with brand safety keys we check brand safety between this item and every item that came before it
            adHolder != null && precedingItems.all {
                BrandSafetyChecker.isBrandSafe(it, adHolder.ad, brandSafetyKeys)
            }
        } else {
            // The current item has no ad with brand safety keys. We need to remove the item if it's unsafe and the previous item has an ad that's enabled for brand safety
            val precedingItemWithEnabledAd = currentItemWithEnabledAd
            val enabledAdHolder = precedingItemWithEnabledAd?.adHolder?.brandSafetyKeys
            // The ad comes from flintAd but the keys from adHolder, so the item is kept when
            // either one is missing.
            val enabledAdPlacement = currentItemWithEnabledAd?.getFlintAd()

            // Return true if no brand safety keys for the preceding ad and the other way around
            enabledAdPlacement == null || enabledAdHolder == null || BrandSafetyChecker.isBrandSafe(itemToPaginate, enabledAdPlacement, enabledAdHolder)
        }
    }
}
