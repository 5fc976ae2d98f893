/*
 * Shows the user's cover stories as a full-page cover: a centre-cropped image fills the view, a
 * white title sits over its bottom edge, and a tap opens the section. Nothing appears until
 * initialize adds the two views and binds the current cover stories.
 */
package flipboard.gui.toc

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The cover of the tablet table of contents: the cover stories' top story over the whole page,
 * with its title; a tap opens the cover stories.
 */
class CoverPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 28f
        maxLines = 3
        // 24 dp on every side; at a density of 2 that is 48 px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
    }

    /** Builds the page and shows the current cover stories. */
    fun initialize() {
        setBackgroundColor(Color.BLACK)
        addView(imageView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // With no cover stories the page stays empty and is not clickable.
        FlipboardManager.instance.user.coverStories?.let { bind(it) }
    }

    /**
     * The top item, or else the first item, supplies the title and image. With no item, the
     * section's own title shows and only the black background is behind it.
     */
    private fun bind(coverStories: Section) {
        val item = coverStories.topItem ?: coverStories.items.firstOrNull()
        titleView.text = item?.title ?: coverStories.displayTitle
        val image = item?.availableImage
        if (image != null) {
            ImageManager.createBuilder(context).load(image).into(imageView)
        }
        setOnClickListener { SectionLauncher.fromSection(coverStories).openSection(context, "toc_cover") }
    }
}
