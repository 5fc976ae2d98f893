/*
 * Shows magazine feed items as tiles. The adapter inflates one tile layout per holder and passes
 * each item and the host section to the holder's bind. Binding fills the cover, title, byline and
 * hashtag topic line. It then asks the current user for a Section built from the item's fields and
 * points both the follow button and the cover tap at it. Without a remote id there is no such
 * section, so the button is hidden and the tap is cleared.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util.StringFormatter
import app.AppResources

/**
 * The list is read by position on every bind, and its size is the item count.
 */
class MagazineTileAdapter(
    private val context: Context,
    private val section: Section,
    private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<MagazineTileAdapter.MagazineViewHolder>() {

    /**
     * Views are looked up once per holder, so each bind only sets content and listeners.
     */
    class MagazineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image = itemView.findViewById<FLMediaView>(AppResources.IdRes.magazine_tile_image)
        private val name = itemView.findViewById<FLTextView>(AppResources.IdRes.magazine_name)
        private val byline = itemView.findViewById<FLTextView>(AppResources.IdRes.magazine_by_line)
        private val topicsText = itemView.findViewById<FLTextView>(AppResources.IdRes.magazine_topics_text)
        private val followButton = itemView.findViewById<FollowButton>(AppResources.IdRes.follow_magazine_button)
        private val contentFrom = itemView.findViewById<FLTextView>(AppResources.IdRes.magazine_content_from)

        fun bind(magazine: FeedItem, section: Section) {
            val context = itemView.context
            ImageManager.createBuilder(context).load(magazine.image).into(image)
            name.setText(magazine.title)
            // The byline format string from resources is filled with the author's display name.
            byline.setText(StringFormatter.format(context.getString(AppResources.StringRes.magazine_byline_format), magazine.authorDisplayName))
            // For example, links titled Tech and Art become "[#Tech, #Art]" through toString,
            // which is stripped to "#Tech, #Art".
            topicsText.setText(magazine.sectionLinks.formatSections())
            contentFrom.setText(context.getString(AppResources.StringRes.magazine_content_from_label))

            // The section is built from the item's remote id, feed type, title, service and
            // largest image URL; a null remote id yields null.
            val sectionToFollow: Section? = magazine.remoteid?.let { remoteId ->
                FlipboardManager.instance.user.getOrCreateSection(
                    remoteId,
                    magazine.feedType,
                    magazine.title,
                    magazine.service,
                    magazine.image?.largestAvailableUrl,
                    false
                )
            }

            // Both branches set visibility and the image listener because holders are reused.
            // Without the else branch, a recycled tile for an item with no id would keep the
            // previous item's button and tap target.
            if (sectionToFollow != null) {
                followButton.visibility = View.VISIBLE
                followButton.setFollowingAlignment(true)
                followButton.setSection(sectionToFollow)
                // Follows are tagged with the host section's remote id as feed id and "pagebox" as
                // origin, the same origin used when the cover opens the section.
                followButton.setFeedId(section.remoteId)
                followButton.from = "pagebox"
                image.setOnClickListener(object:View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The tap opens the magazine's own section, not the carousel's host
                        // section.
                        val launcher = SectionLauncher.fromSection(sectionToFollow)
                        launcher.startActivityForSection(context, "pagebox")
                    }
                })
            } else {
                followButton.visibility = View.GONE
                image.setOnClickListener(null)
            }
        }
    }

    /**
     * The view is inflated with the parent for layout params but not attached, because
     * RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(AppResources.LayoutRes.magazine_tile_list_item, parent, false)
        return MagazineViewHolder(view)
    }

    override fun getItemCount(): Int = magazineList.size

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        holder.bind(magazineList[position], section)
    }
}

// Section titles as comma-separated hashtags; empty when there are none.
private fun List<FeedSectionLink>?.formatSections(): String =
    (this?.map { "#${it.title}" } ?: emptyList()).toString()
        .replace("[", "")
        .replace("]", "")
