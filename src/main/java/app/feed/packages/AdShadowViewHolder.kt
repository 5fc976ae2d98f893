/*
 * Reserves an empty placeholder view that takes the measured width and height of an ad's view, and
 * reports that ad's position through AdPositioned.
 */
package app.feed.packages

import android.view.View
import android.view.ViewGroup
import flipboard.gui.AdPositioned
import flipboard.gui.BaseLayoutView
import flipboard.service.Section

class AdShadowViewHolder(parent: ViewGroup) : FeedItemViewHolder(View(parent.context)), AdPositioned {

    /**
     * Reads item, so calling this before bind throws UninitializedPropertyAccessException.
     */
    override val adPosition
        get() = item.adHolder.ad.position

    lateinit var item: AdShadowItem

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdShadowItem
        (item.adHolder.view).let { adView ->
            val w = BaseLayoutView.widthOf(adView)
            val h = BaseLayoutView.heightOf(adView)
            itemView.layoutParams = ViewGroup.LayoutParams(w, h)
        }
    }
}
