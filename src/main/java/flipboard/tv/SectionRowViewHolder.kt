/*
 * Binds one section link to a row: the holder inflates the section row layout, loads the link's
 * image into the avatar or hides it, sets the title, and points the follow button at the user's
 * section for the link's remote id. Row clicks go to the event handler with the link from the
 * latest bind, so bind must run before any click.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.EventHandler) :
    ContentViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.view_section_row_item, parent, false)
    ) {
    private val avatarView: FLMediaView = itemView.findViewById(R.id.section_avatar)
    private val titleView: TextView = itemView.findViewById(R.id.section_title)
    private val followButton: FollowButton = (itemView.findViewById<View>(R.id.follow_button) as FollowButton).apply {
        setFollowingAlignment(true)
    }

    /**
     * Assigned on every bind and nowhere else, so a click arriving before the first bind would
     * throw because the property is still uninitialized.
     */
    private lateinit var sectionRowItem: SectionRowItem

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                eventHandler.onSectionLinkClicked(sectionRowItem.sectionLink)
            }
        })
    }

    override fun bind(item: ContentItem) {
        // The cast throws if the adapter hands this holder a ContentItem of any other type.
        sectionRowItem = item as SectionRowItem

        val avatar = sectionRowItem.sectionLink.image
        if (avatar != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.createBuilder(itemView.context)
                .asBitmap()
                .load(avatar)
                .into(avatarView)
        } else {
            // Hidden here and shown again when a later bind brings an item with an image.
            avatarView.visibility = View.GONE
        }

        val title = sectionRowItem.sectionLink.title
        titleView.text = title

        val user = FlipboardManager.instance.user
        // Looks up or creates the section from the remote id and title alone; the remaining
        // arguments are passed as null or false.
        val section = user.getOrCreateSection(
            sectionRowItem.sectionLink.remoteId,
            null,
            title,
            null,
            null,
            false
        )

        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
