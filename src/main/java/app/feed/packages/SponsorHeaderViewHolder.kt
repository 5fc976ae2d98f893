/*
 * Binds a sponsor header row from a SponsorHeaderItem: the sponsor's name and, when present, a
 * circle-cropped logo.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import app.AppResources

class SponsorHeaderViewHolder(parent: ViewGroup) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.carousel_page_header, parent, false)) {
    private val iconView = itemView.findViewById<FLMediaView>(AppResources.IdRes.ad_sponsored_icon)
    private val nameText = itemView.findViewById<TextView>(AppResources.IdRes.ad_sponsored_name)

    override fun bind(packageItem: PackageItem, section: Section) {
        val sponsorHeader = packageItem as SponsorHeaderItem
        // The icon is reset on every bind, before the image check, because a recycled holder may
        // still hold another sponsor's logo.
        iconView.reset()
        val image = sponsorHeader.image
        // Without a logo, the icon is hidden and the row shows only the name.
        if (image != null) {
            iconView.visibility = View.VISIBLE
            ImageManager.createBuilder(itemView.context).circleCrop().load(image).into(iconView)
        } else {
            iconView.visibility = View.GONE
        }
        nameText.text = sponsorHeader.name
    }
}
