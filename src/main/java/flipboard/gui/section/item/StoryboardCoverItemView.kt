/*
 * Binds a curated topic feed item to a cover card: the section's tile image, the title, the author
 * name and a curated label. The author link is built once per bind and shared by click handlers on
 * the publisher name and on the curated-by text, each of which launches that link as a section.
 * The overflow view opens the item's menu. A bind with a null section or item returns early and
 * leaves the previous content and listeners in place.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.AppResources
import app.util.setTextAndVisibility
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.UserLinkBuilder

class StoryboardCoverItemView constructor(context: Context) : ConstraintLayout(context), SectionItem {
    /**
     * Unset until the first bind with non-null arguments, so getItem throws before that.
     */
    private lateinit var feedItem: FeedItem

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.cardCoverTopic, this)
    }

    /**
     * Property initializers and init blocks run in textual order, so these lookups happen after
     * the layout above has been inflated into this view. If they were moved above the init block,
     * the lookups would find nothing and fail.
     */
    private val imageView: FLMediaView = findViewById(AppResources.ResIds.coverItemImage)
    private val titleView: TextView = findViewById(AppResources.ResIds.coverItemTitle)
    private val curatedByView: TextView = findViewById(AppResources.ResIds.coverCuratedByText)
    private val publisherNameView: TextView = findViewById(AppResources.ResIds.coverPublisherName)
    private val overflowView: View = findViewById(AppResources.ResIds.coverOverflow)
    private val headerDetailContainer: View = findViewById(AppResources.ResIds.coverHeaderDetailContainer)
    private val typeView: TextView = headerDetailContainer.findViewById(AppResources.ResIds.carouselItemType)

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun isItemVisible(clampToFull: Int): Boolean {
        return false
    }

    override fun getView(): StoryboardCoverItemView {
        return this
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun setClickListener(categoryId: Int, clickListener: OnClickListener) {}

    override fun bindItem(section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.feedItem = item
        val sectionInfo = item.section
        val tileImage = sectionInfo?.tileImage
        if (tileImage != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.createBuilder(context)
                    .load(tileImage)
                    .into(imageView)
        } else {
            // The view is hidden here, and shown again when the view is reused for an
            // item that has an image.
            imageView.visibility = View.GONE
        }
        titleView.text = item.title
        val publisherLink = UserLinkBuilder.buildAuthorLink(item)

        publisherNameView.setTextAndVisibility(item.authorDisplayName)
        typeView.setTextAndVisibility(context.getText(AppResources.StringRes.curated_topic_label))

        publisherNameView.setOnClickListener {
            // Both click handlers build the launcher from the same publisherLink captured during
            // this bind.
            val sectionLauncher = SectionLauncher.fromValidSectionLink(publisherLink)
            sectionLauncher.startActivityForSection(context, "sectionLink")
        }

        curatedByView.setOnClickListener {
            val sectionLauncher = SectionLauncher.fromValidSectionLink(publisherLink)
            sectionLauncher.startActivityForSection(context, "sectionLink")
        }

        overflowView.setOnClickListener {
            // The cast requires the view's context to be a FlipboardActivity; any other context
            // throws ClassCastException on click.
            FeedItemActions.showItemOverflowMenu(
                    context as FlipboardActivity,
                    getView(),
                    item,
                    section)
        }
    }
}
