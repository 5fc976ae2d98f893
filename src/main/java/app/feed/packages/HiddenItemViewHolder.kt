/*
 * Shows a HiddenItem's message in an inflated placeholder layout and sends taps on its
 * manage-muted-sources button to the action handler. The click listener is set once in init, so
 * rebinding never stacks listeners.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
        FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_hidden_item, parent, false)) {

    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
    private val manageMutedButton: View = itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)

    init {
        manageMutedButton.setOnClickListener { actionHandler.onMuteClicked() }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as HiddenItem
        itemView.context.getString(packageItem.messageResId).let {
            // Line breaks in the resource string become spaces, so "A\nB" shows as "A B".
            messageView.text = it.replace("\n", " ")
        }
    }
}
