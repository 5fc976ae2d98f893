/*
 * Binds a curated topic feed item to a hero card: the section's tile image, the title, the curator
 * name with the author's avatar, and a curated label. Tapping anywhere on the publisher detail
 * container launches the author link as a section, and the overflow view opens the item's menu. A
 * null section or item makes bindItem return at once, so the view keeps whatever it showed before.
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

class StoryboardHeroItemView constructor(context: Context) : ConstraintLayout(context), SectionItem {

    /**
     * Inflating with this as the root attaches the layout and returns this view. The lookups below
     * therefore search the inflated layout, and as a property initializer this line runs before
     * them.
     */
    private val layoutView: View = LayoutInflater.from(context).inflate(AppResources.LayoutRes.cardHeroTopic, this)
    private val imageView: FLMediaView = layoutView.findViewById(AppResources.ResIds.heroItemImage)
    private val titleView: TextView = layoutView.findViewById(AppResources.ResIds.heroItemTitle)
    private val headerDetailContainer: View = layoutView.findViewById(AppResources.ResIds.heroHeaderDetailContainer)
    /**
     * typeView and the publisher views are looked up inside their containers, not in the whole
     * layout.
     */
    private val typeView: TextView = headerDetailContainer.findViewById(AppResources.ResIds.carouselItemType)
    private val publisherDetailContainer: View = layoutView.findViewById(AppResources.ResIds.heroPublisherDetailContainer)
    private val publisherAvatarView: FLMediaView = publisherDetailContainer.findViewById(AppResources.ResIds.itemPublisherAvatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(AppResources.ResIds.itemCuratorName)
    private val overflowView: View = layoutView.findViewById<View>(AppResources.ResIds.heroOverflow)

    /**
     * Unset until bindItem gets non-null arguments, so getItem throws before that.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun isItemVisible(clampToFull: Int): Boolean {
        return false
    }

    override fun getView(): StoryboardHeroItemView {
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
            // The image is hidden here and shown again when a later item has a tile image.
            imageView.visibility = View.GONE
        }

        titleView.text = item.title

        val publisherLink = UserLinkBuilder.buildAuthorLink(item)

        curatorNameView.setTextAndVisibility(item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatarView.visibility = View.VISIBLE
            // The avatar goes through the builder's forAvatar step, unlike the tile image.
            ImageManager.createBuilder(context)
                    .forAvatar()
                    .load(authorImage)
                    .into(publisherAvatarView)
        } else {
            // The avatar is hidden the same way and shown again when a later item has one.
            publisherAvatarView.visibility = View.GONE
        }

        typeView.setTextAndVisibility(context.getText(AppResources.StringRes.curated_topic_label))

        publisherDetailContainer.setOnClickListener {
            // publisherLink is built once per bind and captured here, so a tap launches the link
            // of the item that was bound at that time.
            val sectionLauncher = SectionLauncher.fromValidSectionLink(publisherLink)
            sectionLauncher.startActivityForSection(context, "sectionLink")
        }

        overflowView.setOnClickListener {
            // The cast requires the context to be a FlipboardActivity; otherwise the click throws
            // ClassCastException.
            FeedItemActions.showItemOverflowMenu(
                    context as FlipboardActivity,
                    getView(),
                    item,
                    section)
        }
    }
}
