/*
 * Base RecyclerView holder for feed rows, whose subclasses fill their views from a package item
 * and its Section.
 */
package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}
