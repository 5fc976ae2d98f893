/*
 * Shows an end-of-feed footer whose two share buttons both report the same recommend event to the
 * ActionHandler, while bind picks one of two looks from the section. Dynamic Today sections get
 * the library title and description with the small share button, and all other sections get only
 * the large share button. Because holders are recycled, each bind sets the visibility of all four
 * views in either branch.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.res.R
import flipboard.gui.IconButton
import flipboard.service.Section

class ActionFooterViewHolder(
  parent: ViewGroup,
  private val actionHandler: ActionHandler
) : FeedItemViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.action_packager_item_library, parent, false)
) {

  private val footerTitle: TextView = itemView.findViewById(R.id.footer_title)
  private val footerDescription: TextView = itemView.findViewById(R.id.footer_description)

  private val largeShareButton: IconButton = itemView.findViewById(R.id.action_end_feed_share)
  private val smallShareButton: IconButton = itemView.findViewById(R.id.action_end_of_feed_share_small)

  init {

    // Both buttons pass the same "layout_end_of_feed" string, so the handler cannot tell which
    // button size was tapped.
    smallShareButton.setOnClickListener {
      actionHandler.onRecommendClicked("layout_end_of_feed")
    }

    largeShareButton.setOnClickListener {
      actionHandler.onRecommendClicked("layout_end_of_feed")
    }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    val ctx = itemView.context


    if (section.isDynamicToday) {
      footerTitle.text = ctx.getString(R.string.library_footer_title)
      footerDescription.text = ctx.getString(R.string.library_footer_description)

      footerTitle.visibility = View.VISIBLE
      footerDescription.visibility = View.VISIBLE

      largeShareButton.visibility = View.GONE
      smallShareButton.visibility = View.VISIBLE
    } else {
      largeShareButton.visibility = View.VISIBLE
      smallShareButton.visibility = View.GONE

      // The title and description are hidden here and made visible again in the other
      // branch, so a recycled holder shows them for dynamic Today sections.
      footerTitle.visibility = View.GONE
      footerDescription.visibility = View.GONE
    }

  }

}
