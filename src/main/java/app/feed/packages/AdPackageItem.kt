/*
 * Wraps an ad holder as a package feed item. The view type and the full-page flag both come from
 * whether the ad's item is MRAID full-bleed, so the two always agree.
 */
package app.feed.packages

import flipboard.service.FLAdManager

class AdPackageItem(adHolder: FLAdManager.AdHolder) : BaseAdPackageItem<FLAdManager.AdHolder>(AdViewTypeResolver.getViewType(adHolder), adHolder,
        AdViewTypeResolver.isFullPage(adHolder)) {

    companion object AdViewTypeResolver {
        fun getViewType(holder: FLAdManager.AdHolder): PackageFeedAdapter.Companion.ViewType {
            return if (isFullPage(holder))
                PackageFeedAdapter.Companion.ViewType.AD_MRAID_FULL_PAGE
            else
                PackageFeedAdapter.Companion.ViewType.AD_MRAID

        }

        fun isFullPage(holder: FLAdManager.AdHolder): Boolean {
            return holder.ad.item.isMraidFullBleed()
        }
    }
}
