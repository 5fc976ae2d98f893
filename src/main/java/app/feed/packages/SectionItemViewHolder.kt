/*
 * Shows one SectionLinkEntry in the section-item layout. bind passes the entry to the attribution
 * binder and the action bar. It then loads the cover image, sets the title, shows or hides the
 * author avatar and sets the author name. A click anywhere on the row sends the entry's item and
 * the row view to the action handler.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * Shows a single item linking to a section
 */
class SectionItemViewHolder(section: Section, parent: ViewGroup, actionHandler: ActionHandler) :
    FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {
    private val sectionImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val sectionTitle: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val sectionAuthor: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val sectionAvatar: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    /**
     * Set only in bind, so a click that arrives before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sectionItem: SectionLinkEntry
    private val itemDetails = ItemAttributionBinder(section, itemView, actionHandler, false)
    private val itemActions = FeedItemActionBar(itemView, actionHandler, true, false)

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClicked(sectionItem.item, itemView)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any other PackageItem, so this holder may only
        // receive ITEM_SECTION entries.
        sectionItem = packageItem as SectionLinkEntry
        itemActions.bind(sectionItem)
        val legacyItem = sectionItem.item.legacyItem
        itemDetails.bind(legacyItem, sectionItem.isInGroup)
        val context = itemView.context
        ImageManager.createBuilder(context).load(sectionItem.image).into(sectionImage)
        sectionTitle.text = sectionItem.title
        val authorImage = sectionItem.authorImage
        // Visibility is set on both branches because a reused view may still show the previous
        // item's avatar.
        if (authorImage == null) {
            sectionAvatar.visibility = View.GONE
        } else {
            sectionAvatar.visibility = View.VISIBLE
            // The avatar loads as a circle, with the default avatar drawable as its placeholder.
            ImageManager.createBuilder(context).circle().placeholder(R.drawable.avatar_default).load(authorImage).into(sectionAvatar)
        }
        sectionAuthor.setTextAndVisibility(sectionItem.authorName)
    }
}
