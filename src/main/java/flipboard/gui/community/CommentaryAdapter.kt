/*
 * Feeds a RecyclerView with author rows built from Commentary entries, tinting each avatar border
 * by whether the adapter serves the "experts" tab. Entries build up through addCommentaries, which
 * appends and redraws the whole list. Binding the last position fires onBottomReached, so the
 * owner can fetch and append the next batch. Each view holder hides its follow button and clears
 * its click listener when there is no author section link, so a recycled row never keeps an
 * earlier author's handler.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindHolderDimen
import flipboard.gui.bindHolderView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.util.open
import app.util.getColorCompat
import app.AppResources.ColorRes
import app.AppResources.DimenRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes

class CommentaryAdapter(
        private val activity: FlipboardActivity,
        private val tabString: String,
        private val parentSection: Section
) : RecyclerView.Adapter<CommentaryAdapter.CommentaryViewHolder>() {
    /**
     * Replaced by a new list on each append through +=, never changed in place.
     */
    private var commentaries: List<Commentary> = emptyList()
    /**
     * Fires every time the last row is bound, and a row can be rebound while scrolling, so it may
     * fire more than once for the same list length.
     */
    var onBottomReached: (() -> Unit)? = null

    /**
     * Appends and never replaces, so an entry sent in two batches is shown twice;
     * notifyDataSetChanged rebinds every visible row, not just the new ones.
     */
    fun addCommentaries(contributorList: List<Commentary>) {
        this.commentaries += contributorList
        notifyDataSetChanged()
    }

    class CommentaryViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.commentary_item, parent, false)) {
        private val titleTextView: TextView by bindHolderView(IdRes.commentary_title)
        private val subtitleTextView: TextView by bindHolderView(IdRes.commentary_subtitle)
        private val avatarImageView: FLMediaView by bindHolderView(IdRes.commentary_avatar)
        private val followButton: FollowButton by bindHolderView(IdRes.commentary_follow_button)

        private val avatarSizePx: Int by bindHolderDimen(DimenRes.commentary_avatar_size)

        private val borderThicknessPx: Int by bindHolderDimen(DimenRes.avatar_border_thickness)

        fun bind(commentary: Commentary, @ColorInt color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription

            // Asks for an image fitted to a square of the avatar size; when the commentary has no
            // author image this is null and goes to the loader unchanged.
            val avatarImageUrl: String? = commentary.authorImage?.getBestFitUrl(avatarSizePx, avatarSizePx)
            SectionMetricFormatter.loadAvatarWithBorderColor(itemView.context, null, avatarImageUrl, avatarImageView, avatarSizePx, borderThicknessPx, color)

            // Without an author section link the follow button is hidden and the row click is
            // cleared.
            val authorSectionLink = commentary.findAuthorSectionLink()
            if (authorSectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"

                val section = Section(authorSectionLink)
                followButton.setSection(section)
                followButton.setFeedId(parentSection.remoteId)
                // A new listener is made on each bind and holds the holder, so the click uses the
                // holder's context at click time.
                itemView.setOnClickListener(AuthorClickListener(section, this))
            } else {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }

        private class AuthorClickListener(private val section: Section, private val holder: CommentaryViewHolder) : View.OnClickListener {
            override fun onClick(v: View) {
                SectionLauncher.fromSection(section)
                        .open(holder.itemView.context, "group_member_list")
            }
        }
    }

    override fun onBindViewHolder(holder: CommentaryViewHolder, position: Int) {
        // Only the exact string "experts" gets the experts accent; every other tab string falls
        // back to the members accent.
        val colorId = if (tabString == "experts") {
            ColorRes.group_experts_accent
        } else {
            ColorRes.group_members_accent
        }
        holder.bind(commentaries[position], activity.getColorCompat(colorId))

        // Example: with 20 entries, binding position 19 fires the callback. With an empty list no
        // position is bound, so it never fires and the owner must load the first batch itself.
        if (position == commentaries.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentaryViewHolder {
        return CommentaryViewHolder(parent, parentSection)
    }

    override fun getItemCount(): Int {
        return commentaries.size
    }
}
