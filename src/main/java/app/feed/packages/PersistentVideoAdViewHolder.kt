/*
 * Wraps a persistent video ad view as a package row. create builds the view directly from a layout
 * resource, and bind passes the item's ad, with the ad manager and section, to the view.
 */
package app.feed.packages

import android.view.ViewGroup
import app.AppResources.LayoutRes
import flipboard.gui.PersistentVideoAdView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.Section

class PersistentVideoAdViewHolder(
        private val persistentVideoAdView: PersistentVideoAdView,
        private val adManager: AdManager,
        section: Section
) : FeedItemViewHolder(persistentVideoAdView) {

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdViewHolder {
            val context = parent.context
            val layoutResource = LayoutRes.package_item_persistent_video_ad
            val view = PersistentVideoAdView(context, layoutResource)
            return PersistentVideoAdViewHolder(view, adManager, section)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any item that is not a PersistentVideoAdItem.
        val adItem = packageItem as PersistentVideoAdItem
        val ad: Ad = adItem.adHolder.ad
        persistentVideoAdView.bindAd(adManager, section, ad)
    }
}
