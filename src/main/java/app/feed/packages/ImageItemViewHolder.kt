/*
 * Shows an image-type package item in a recycled feed row. The factory picks a regular or
 * full-page layout from the view type, and the constructor looks up the views and installs the
 * click handlers once. After that, bind fills the views for each item. The click handlers read the
 * lateinit imageItem, so bind must run before any click arrives or the access throws. The action
 * bar and attribution binder get the same handler and full-page flag, and bind updates them before
 * the image and text.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.packages.PackageFeedAdapter.Companion.ViewType
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.util.setTextAndVisibility
import app.util.toNullIfBlank
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager

class ImageItemViewHolder private constructor(
        section: Section,
        view: View,
        isFullPage: Boolean,
        private val actionHandler: ActionHandler
) : FeedItemViewHolder(view) {

    private val image = view.findViewById<FLMediaView>(IdRes.package_item_image_image)
    private val title = view.findViewById<TextView>(IdRes.package_item_image_title)
    private val subtitle = view.findViewById<TextView>(IdRes.package_item_image_subtitle)
    private val itemActionBar = FeedItemActionBar(view, actionHandler, true, isFullPage)
    private val attributionBinder = ItemAttributionBinder(section, view, actionHandler, isFullPage)

    /**
     * Set only in bind and replaced on each rebind, so the listeners from init act on whichever
     * item the row shows now.
     */
    private lateinit var imageItem: ImageContentItem

    init {
        view.setOnClickListener { actionHandler.onItemClicked(imageItem.item, view) }
        subtitle.setOnClickListener {
            imageItem.authorSectionLink?.let {
                actionHandler.onLinkClicked(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if any other PackageItem subtype is routed to this
        // holder.
        imageItem = packageItem as ImageContentItem
        itemActionBar.bind(imageItem)

        val feedItem = imageItem.item.legacyItem
        attributionBinder.bind(feedItem, imageItem.isInGroup)

        /* Image */
        image.reset()
        // Loads into the media view that was reset just above, so a recycled row starts from a
        // cleared view before the new picture arrives.
        ImageManager.createBuilder(itemView.context)
                .load(imageItem.image)
                .into(image)

        /* Text */
        title.setTextAndVisibility(imageItem.title)
        // A non-blank author name wins, and a null or blank one falls back to the source domain;
        // for example, an authorName of "  " shows the domain. The subtitle click does something
        // only when authorSectionLink is non-null.
        subtitle.setTextAndVisibility((imageItem.authorName?.toNullIfBlank()) ?: imageItem.sourceDomain)
    }

    companion object {
        /**
         * Only the two image view types are accepted; any other type throws
         * IllegalArgumentException.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): ImageItemViewHolder {
            val viewRes =
                    when (viewType) {
                        ViewType.ITEM_IMAGE -> LayoutRes.package_item_image
                        ViewType.ITEM_IMAGE_FULL_PAGE -> LayoutRes.package_item_image_full_page
                        else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemViewHolder::class.java.simpleName}!")
                    }
            // The view is inflated with the parent's layout params but not attached, because the
            // RecyclerView attaches it itself.
            val view = LayoutInflater.from(parent.context).inflate(viewRes, parent, false)

            return ImageItemViewHolder(
                    section = section, view = view, isFullPage = viewType == ViewType.ITEM_IMAGE_FULL_PAGE,
                    actionHandler = actionHandler
            )
        }
    }
}
