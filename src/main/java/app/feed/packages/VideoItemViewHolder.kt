/*
 * Shows a video package item in a small or medium layout, which the Factory picks from the view
 * type. The private constructor looks up the views and creates three helper binders. bind stores
 * the item and hands the footer, attribution and playback controls to those helpers. It then fills
 * the media, title, publisher avatar and name, quality badge and age. The click listeners set in
 * init read the stored item, so they depend on bind having run first.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_SMALL
import app.util.getThemeColor
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import flipboard.util.formatAge

internal class VideoItemViewHolder private constructor(
        section: Section, itemView: View, private val actionHandler: ActionHandler) : FeedItemViewHolder(itemView) {

    /**
     * Replaced on every bind and read by the click listeners. A click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: VideoPackageItem

    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_video_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_video_timestamp)

    private val footer = FeedItemActionBar(itemView, actionHandler, false, false)
    private val meta = ItemAttributionBinder(section, itemView, actionHandler, false, true)
    private val actions = AudioPlaybackControls(itemView, actionHandler)

    init {
        // A tap on the whole row opens whichever item was bound last.
        itemView.setOnClickListener { actionHandler.onItemClicked(videoItem.item, itemView) }
        // An avatar tap does nothing when the item has no author section link.
        publisherAvatar.setOnClickListener { videoItem.authorSectionLink?.let { actionHandler.onLinkClicked(it) } }
    }

    /**
     * The cast throws ClassCastException for any other PackageItem type, so only VideoPackageItem
     * may be passed here.
     */
    override fun bind(packageItem: PackageItem, section: Section) = with(packageItem as VideoPackageItem) {
        videoItem = packageItem
        footer.bind(videoItem)

        val item = videoItem.item.legacyItem
        meta.bind(item, videoItem.isInGroup)

        actions.bind(videoItem.item)

        val context = itemView.context
        // A null images list stays null and is treated the same as an empty list just below.
        val images = videoItem.images?.map { FLMediaViewGroup.Displayable.ValidImageDisplayable(it) }
        if (images.isNullOrEmpty()) {
            mediaGroup.visibility = View.GONE
            // clear runs after actions.bind above, so for an item with no images it overrides that
            // binding.
            actions.clear()
        } else {
            mediaGroup.visibility = View.VISIBLE
            mediaGroup.setDisplayables(images, null, null)
        }

        titleView.text = videoItem.title

        val image = videoItem.authorSectionLink?.image
        // The avatar is shown only when the link carries an image and meta.hasAuthor() is false.
        // Otherwise it is hidden, so a recycled holder drops an old avatar.
        if (image != null && meta.hasAuthor().not()) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                    .load(image)
                    .placeholder(R.drawable.avatar_placeholder)
                    .circle()
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        val authorDisplayName = videoItem.authorName
        publisherName.text = FeedTextFormatter.buildSectionLinkText(
                context,
                videoItem.authorSectionLink,
                authorDisplayName,
                item.itemPrice,
                context.getThemeColor(R.attr.sectionLinkColor),
                FlipboardManager.instance.regularTypeface
        ) {
            // A tap on the section link inside the name text forwards that link to the handler.
            actionHandler.onLinkClicked(it)
        }
        // The start badge is set or cleared on every bind, and 0 removes any drawable, so a
        // recycled holder does not keep a stale badge.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.isHighQuality) R.drawable.high_quality_badge else 0, 0, 0, 0)

        // With no creation date the text is set to null, which clears the previous item's age.
        val createdDate = videoItem.item.dateCreated
                ?.let { formatAge(it, itemView.context, false) }
        timestampView.text = createdDate
    }

    companion object Factory {
        fun create(section: Section, viewType: PackageFeedAdapter.Companion.ViewType, parent: ViewGroup, actionHandler: ActionHandler): VideoItemViewHolder {
            // Only ITEM_VIDEO_SMALL and ITEM_VIDEO_MEDIUM map to layouts, and any other view type
            // throws IllegalArgumentException. The view is inflated without attaching to the
            // parent, leaving that to RecyclerView.
            val layoutId = when (viewType) {
                ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
                ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoItemViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return VideoItemViewHolder(section, view, actionHandler)
        }
    }
}
