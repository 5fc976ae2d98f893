/*
 * Binds an image feed item on tablets. The available image loads into the media view, the caption
 * comes from the stripped excerpt or else the title, and the attribution comes from the author
 * name or else the source domain. Only the image passes taps to the page's listener.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An image item on tablets: the image fills the area and its caption and attribution lie over its bottom edge.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SectionItem {
    private var feedItem: FeedItem? = null
    private val imageView: FLMediaView by lazy { findViewById(R.id.image_item_image) }
    private val captionView: TextView by lazy { findViewById(R.id.image_item_description) }
    private val attributionView: TextView by lazy { findViewById(R.id.attribution) }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        ImageManager.createBuilder(context).load(item.availableImage).into(imageView)
        // The excerpt takes precedence over the title. When both are null, or the chosen text is
        // empty, the caption view is hidden below.
        val caption = item.strippedExcerptText ?: item.title
        captionView.text = caption
        captionView.visibility = if (caption.isNullOrEmpty()) View.GONE else View.VISIBLE
        attributionView.text = item.authorDisplayName ?: item.sourceDomain
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        // The listener is attached to the image only, so taps on the caption or attribution do not
        // reach it.
        imageView.setOnClickListener(listener)
    }

    override fun isInteractive(): Boolean = false

    override fun isItemVisible(position: Int): Boolean = false
}
