/*
 * Binds a video feed item into a card that shows its image, title, attribution, duration and an
 * overflow menu. The layout is inflated into the view itself during construction. bindItem refills
 * every child from the section and item on each call, so a reused view shows only the new item's
 * data.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.R
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Shows a single video item with its title, attribution and duration
 */
class VideoPreviewItemView(context: Context) : ConstraintLayout(context), SectionItem {
    private lateinit var videoItem: FeedItem
    /**
     * Inflating with this as the root returns this view itself; it must come before the
     * findViewById lookups below, which run in declaration order.
     */
    private val videoItemsLayout = LayoutInflater.from(context).inflate(R.layout.item_video, this)
    private val mediaView: FLMediaViewGroup = findViewById(R.id.item_video_media)
    private val titleView: TextView = findViewById(R.id.item_video_title)
    private val attributionView: TextView = findViewById(R.id.item_video_publisher_attribution)
    private val durationView: TextView = findViewById(R.id.item_video_playback_duration)
    private val overflowButton: ImageView = findViewById(R.id.item_video_overflow_menu)

    override fun getItem(): FeedItem = videoItem
    override fun getView(): VideoPreviewItemView = this

    override fun bindItem(section: Section?, item: FeedItem?) {
        // With a null section or a null item nothing changes, and the previous item stays on
        // screen.
        if (section != null && item != null) {
            videoItem = item
            val image = item.availableImage
            // Set even when there is none, so a reused view drops the previous image.
            mediaView.setImages(listOfNotNull(image), null, null)
            titleView.setTextAndVisibility(videoItem.strippedTitle)

            // Attribution is drawn in the theme's colorOnSurfaceVariant color.
            val attribution = SectionMetricFormatter.formatAttribution(
                context,
                section,
                item,
                context.getThemeColor(R.attr.colorOnSurfaceVariant),
                true,
                true,
                true
            )
            attributionView.setTextAndVisibility(attribution)

            // Only positive durations are shown, formatted as elapsed seconds, so 125 becomes
            // 02:05; zero or less passes null instead.
            val duration = videoItem.duration.takeIf { it > 0 }?.let {
                DateUtils.formatElapsedTime(it)
            }
            durationView.setTextAndVisibility(duration)

            // The click casts the context to FlipboardActivity, so it fails with a cast error in
            // any other context.
            overflowButton.setOnClickListener {
                FeedItemActions.showItemOverflowMenu(
                    context as FlipboardActivity,
                    getView(),
                    item,
                    section,
                    null,
                    null,
                    0,
                    true,
                    true,
                    false
                )
            }
        }
    }

    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
    }

    /**
     * Sets this view's own top margin to the offset, which needs MarginLayoutParams, and always
     * answers visible.
     */
    override fun isItemVisible(offset: Int): Boolean {
        (videoItemsLayout.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    override fun isInteractive(): Boolean = false
}
