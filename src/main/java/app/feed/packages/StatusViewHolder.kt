/*
 * Binds a status entry into one of three layouts chosen by view type: small, section, or the large
 * default. create inflates the layout and flags the section variant, which gets no audio controls.
 * The click listeners read the lateinit statusItem, so bind must run before any click. bind fills
 * the action bar, attribution and controls, renders the linkified status text unless it is only a
 * URL, then shows or hides the embedded card and sets the text line limit.
 */
package app.feed.packages

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION
import app.feed.packages.PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
import app.res.R
import app.util.getColorCompat
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.toLinkifiedText

internal class StatusViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: ActionHandler,
    isSectionStatus: Boolean
) : FeedItemViewHolder(itemView) {
    companion object StatusViewFactory {
        fun create(
            section: Section,
            viewType: PackageFeedAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): StatusViewHolder {
            val resource = when (viewType) {
                ITEM_STATUS_SMALL -> R.layout.feed_item_status_small
                ITEM_STATUS_SECTION -> R.layout.feed_item_status_section
               else -> R.layout.feed_item_status_large
            }

            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(resource, parent, false)
            return StatusViewHolder(section, itemView, actionHandler, viewType == ITEM_STATUS_SECTION)
        }
    }

    private val statusTextContainer: View = itemView.findViewById(R.id.status_text_container)
    private val statusNumber: TextView = itemView.findViewById(R.id.status_number)
    private val statusText: TextView = itemView.findViewById(R.id.status_text)
    private val embeddedContainer: View = itemView.findViewById(R.id.status_source_container)
    private val embeddedTitle: TextView = itemView.findViewById(R.id.status_source_title)
    /**
     * Nullable because some layouts lack this view; it is only reached through safe calls.
     */
    private val statusImage: FLMediaView? = itemView.findViewById(R.id.status_image)
    private val embeddedPublisher: TextView = itemView.findViewById(R.id.status_source_publisher)
    private val embeddedImage: FLMediaView = itemView.findViewById(R.id.status_source_image)
    /**
     * When the layout has no separate container, the image view itself is used, so hiding the
     * container still hides the image.
     */
    private val embeddedImageContainer: View =
        itemView.findViewById(R.id.status_source_image_container) ?: embeddedImage

    private val headerBinder = FeedItemActionBar(itemView, actionHandler, true, false)

    private val contentBinder = ItemAttributionBinder(section, itemView, actionHandler, false)
    /**
     * Section statuses get no playback controls, so the footer bind is skipped for them.
     */
    private val footerBinder = if (isSectionStatus) null else {
        AudioPlaybackControls(itemView, actionHandler)
    }

    private lateinit var statusItem: StatusPackageItem

    init {
        // A click before the first bind would throw UninitializedPropertyAccessException, because
        // statusItem is lateinit.
        itemView.setOnClickListener {
            actionHandler.onItemClicked(statusItem.statusItem, itemView)
        }

        // Opens the embedded item, and does nothing when the bound status has none.
        embeddedContainer.setOnClickListener { embeddedItemView ->
            statusItem.embeddedItem?.let {
                actionHandler.onItemClicked(it.item, embeddedItemView)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast expects only StatusPackageItem entries here; any other type throws
        // ClassCastException.
        statusItem = packageItem as StatusPackageItem
        headerBinder.bind(statusItem)
        contentBinder.bind(statusItem.statusItem.legacyItem, statusItem.isInGroup)
        footerBinder?.bind(statusItem.embeddedItem?.item)

        statusNumber.setTextAndVisibility(statusItem.indexLabel)

        val ctx = itemView.context

        // matches() needs the whole text to be a URL, so a status that is only a link gives null
        // and its container is hidden below. Blank linkified text hides the container too.
        val status = if (!Patterns.WEB_URL.matcher(statusItem.text).matches()) statusItem.text else null

        val displayText = status?.let {
            it.toLinkifiedText(statusItem.sectionLinks, ctx.getColorCompat(R.color.status_link_text)) { link ->
                actionHandler.onLinkClicked(link)
            }
        }

        statusText.text = displayText
        statusTextContainer.visibility = if (displayText.isNullOrBlank()) View.GONE else View.VISIBLE
        val maxStatusLines: Int

        // maxStatusLines is assigned once in each branch: up to 10 lines without an embedded item,
        // and 3 with one.
        with(statusItem.embeddedItem) {
            if (this == null) {
                embeddedContainer.visibility = View.GONE
                statusImage?.visibility = View.GONE
                maxStatusLines = 10
            } else {
                embeddedContainer.visibility = View.VISIBLE
                embeddedTitle.text = title
                embeddedPublisher.text = authorName

                // The container visibility is set in both cases, so a recycled holder does not
                // keep the previous card's image state.
                image?.let {
                    embeddedImageContainer.visibility = View.VISIBLE
                    ImageManager.createBuilder(ctx)
                        .load(it)
                        .into(embeddedImage)
                } ?: run {
                    embeddedImageContainer.visibility = View.GONE
                }

                // The author image is set only when there is an embedded item; otherwise it is
                // hidden above.
                statusImage?.run {
                    // A present URL shows a circle-cropped image with a placeholder, and a missing
                    // one hides the view.
                    authorImage?.let { url ->
                        visibility = View.VISIBLE
                        ImageManager.createBuilder(ctx)
                            .circleCrop()
                            .placeholder(R.drawable.author_image_placeholder)
                            .load(url)
                            .into(this)
                    } ?: run {
                        visibility = View.GONE
                    }
                }

                maxStatusLines = 3
            }
        }

        statusText.maxLines = maxStatusLines
    }
}
