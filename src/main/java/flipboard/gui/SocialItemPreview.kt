/*
 * Builds a fixed layout once: a square image on the left and, beside it, a column holding the
 * title over the source line. bindItem only changes text, visibility and the image load, so one
 * view can be bound to item after item. All sizes are dp values turned into pixels with the screen
 * density.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * A one-row preview of the item that comments are about: its image, title and where it comes from.
 */
class SocialItemPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * 64 dp in pixels: at density 2.0 the image is a 128 × 128 px square, and padding is 16 px.
     */
    private val imageSize = (64 * resources.displayMetrics.density).toInt()
    private val padding = (8 * resources.displayMetrics.density).toInt()
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleTextView = TextView(context).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val sourceTextView = TextView(context).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(padding, padding, padding, padding)
        addView(imageView, LayoutParams(imageSize, imageSize))
        // The text column has width 0 and weight 1, so it takes all the width left after the image
        // and the padding; its left padding keeps the text off the image.
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(padding, 0, 0, 0)
            addView(titleTextView)
            addView(sourceTextView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Shows [item]; the image row is hidden when the item has none. */
    fun bindItem(item: FeedItem) {
        // The stripped title is shown when present; the plain title is used only when it is null.
        titleTextView.text = item.strippedTitle ?: item.title
        val source = item.sourceDomain ?: item.authorDisplayName
        sourceTextView.text = source
        // An empty or null source is hidden so that the title stands alone in the column.
        sourceTextView.visibility = if (source.isNullOrEmpty()) GONE else VISIBLE
        val image = item.availableImage
        if (image != null) {
            // Set back to visible because an earlier bind of this view may have hidden it.
            imageView.visibility = VISIBLE
            ImageManager.createBuilder(context).load(image).into(imageView)
        } else {
            imageView.visibility = GONE
        }
    }
}
