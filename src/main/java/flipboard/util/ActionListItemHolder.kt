package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.res.R

/**
 * One row of an ActionSheet, inflated for the given container but not added to it.
 */
class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_sheet_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_sheet_item_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_sheet_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_sheet_item_icon)
    val selectedIconView: ImageView = itemView.findViewById(R.id.action_sheet_item_selected_icon)
}
