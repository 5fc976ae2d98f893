package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.model.TocSection
import flipboard.util.ImageManager

/**
 * A grid tile for one followed section: its image as a square over its title. Until the image
 * loads the square shows the given placeholder colour.
 */
class MagazineTileView(context: Context) : LinearLayout(context) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        maxLines = 2
    }

    init {
        orientation = VERTICAL
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bindTocSection(tocSection: TocSection, placeholderColorRes: Int) {
        titleView.text = tocSection.title ?: tocSection.sectionTitle
        imageView.setImageDrawable(null)
        imageView.setBackgroundColor(ContextCompat.getColor(context, placeholderColorRes))
        val image = tocSection.image
        if (image != null) {
            ImageManager.createBuilder(context).load(image).into(imageView)
        } else {
            ImageManager.createBuilder(context).load(tocSection.imageUrl).into(imageView)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The image is as tall as the tile is wide.
        imageView.layoutParams.height = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
