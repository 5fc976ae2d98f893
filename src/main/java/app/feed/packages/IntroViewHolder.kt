/*
 * Inflates the intro layout and fills its text, author name and author description from an
 * IntroItem. Clicking the author name hands that item's author link to the action handler.
 */
package app.feed.packages

import app.R
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util.setTextAndVisibility
import flipboard.service.Section

class IntroViewHolder(parent: ViewGroup, actionHandler: ActionHandler) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.drawer_item_intro, parent, false)) {

    private val textView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    private lateinit var introItem: IntroItem

    init {
        // The listener is registered once but reads introItem only when clicked, so it uses
        // whichever item was bound most recently. A click does nothing when that item has no
        // author link.
        authorNameView.setOnClickListener {
            val sectionLink = introItem.authorSectionLink
            sectionLink?.let { actionHandler.onLinkClicked(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any PackageItem that is not an IntroItem makes this cast throw ClassCastException.
        introItem = packageItem as IntroItem
        textView.text = introItem.text
        authorNameView.setTextAndVisibility(introItem.authorName)
        authorDescriptionView.setTextAndVisibility(introItem.authorDescription)
    }
}
