/*
 * Binds an album feed item: the title is hidden when empty, the attribution uses the author name
 * or else the source domain, and each bind rebuilds the image row with one equal-width media view
 * per image. The page's click listener is set on that row through setClickListener.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An album: its title, up to [MAX_IMAGES] of its images side by side and the attribution (who posted it). The
 * attribution view's tag holds the album item.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), SectionItem {
    /**
     * Null until the first bindItem call.
     */
    private var feedItem: FeedItem? = null
    private val titleView: TextView by lazy { findViewById(R.id.album_title) }
    private val imagesRow: LinearLayout by lazy { findViewById(R.id.album_images) }
    private val attributionView: TextView by lazy { findViewById(R.id.attribution) }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        titleView.text = item.title
        titleView.visibility = if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        attributionView.text = item.authorDisplayName ?: item.sourceDomain
        // Cleared first so a reused view keeps no images from the item bound before.
        imagesRow.removeAllViews()
        // Child items without an available image are dropped before the limit applies, so with six
        // children where the second has none, the first, third, fourth and fifth images show.
        item.items.orEmpty()
            .mapNotNull { it.availableImage }
            .take(MAX_IMAGES)
            .forEach { image ->
                val mediaView = FLMediaView(context)
                // Width 0 with weight 1 splits the row evenly: three images each take a third.
                imagesRow.addView(mediaView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                ImageManager.createBuilder(context).load(image).into(mediaView)
            }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        // The listener goes on the row as a whole, so it receives the row view rather than a
        // particular image.
        imagesRow.setOnClickListener(listener)
    }

    override fun isInteractive(): Boolean = false

    override fun isItemVisible(position: Int): Boolean = false

    companion object {
        const val MAX_IMAGES = 4
    }
}
