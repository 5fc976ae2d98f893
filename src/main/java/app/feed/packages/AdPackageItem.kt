package app.feed.packages

import flipboard.service.AdManager2

/**
 * The view type and the full-page flag are both derived from the same MRAID full-bleed flag, so
 * they always agree.
 */
class AdPackageItem(adHolder: AdManager2.AdHolder) : BaseAdPackageItem<AdManager2.AdHolder>(AdViewTypeResolver.getViewType(adHolder), adHolder,
        AdViewTypeResolver.isFullPage(adHolder)) {

    companion object AdViewTypeResolver {
        fun getViewType(holder: AdManager2.AdHolder): PackageFeedAdapter.Companion.ViewType {
            // Full-bleed MRAID ads get the full-page type; all others get the regular MRAID type.
            return if (isFullPage(holder))
                PackageFeedAdapter.Companion.ViewType.AD_MRAID_FULL_PAGE
            else
                PackageFeedAdapter.Companion.ViewType.AD_MRAID

        }

        fun isFullPage(holder: AdManager2.AdHolder): Boolean {
            return holder.ad.item.isMraidFullBleed()
        }
    }
}
