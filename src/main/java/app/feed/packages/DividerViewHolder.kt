/*
 * Inflates the fixed divider layout; bind does nothing because a divider has no per-item data to
 * show.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import app.resources.R
import flipboard.service.Section

/**
 * Shows a divider.
 */
class DividerViewHolder(parent: ViewGroup) :
    FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_divider, parent, false)) {

    override fun bind(packageItem: PackageItem, section: Section) {
    }
}
