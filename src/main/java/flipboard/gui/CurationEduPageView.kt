/*
 * Stacks three children from the bottom up: the subhead sits on the bottom padding edge, the
 * header sits directly above it, and the image fills the height left above the header. Measuring
 * runs in the same order, so both text views are measured before the image, and the image's height
 * budget leaves out theirs.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.R

/**
 * Curation education page: an image on top, header and subhead text under it.
 */
class CurationEduPageView(context: Context) : BaseLayoutView(context) {

    val imageView : ImageView
    val headerTextView : TextView
    val subheadTextView : TextView
    init {
        LayoutInflater.from(context).inflate(R.layout.curation_edu_page, this)

        imageView = findViewById<ImageView>(R.id.curation_edu_page_image)
        headerTextView = findViewById<TextView>(R.id.curation_edu_page_header)
        subheadTextView = findViewById<TextView>(R.id.curation_edu_page_subhead)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight
        val parentTop = paddingTop
        val parentBottom = bottom - top - paddingBottom
        // Layout works upward: the value placeFromBottom returns is taken off the edge the view
        // was placed against, and the result is the edge the next view above is placed against.
        val subheadTop = parentBottom - BaseLayoutView.placeFromBottom(subheadTextView, parentBottom, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        val headerTop = subheadTop - BaseLayoutView.placeFromBottom(headerTextView, subheadTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        BaseLayoutView.layoutFill(imageView, parentLeft, parentTop, parentRight, headerTop)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(subheadTextView, widthMeasureSpec, heightMeasureSpec)
        var totalHeight = BaseLayoutView.heightOf(subheadTextView)
        measureChildView(headerTextView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += BaseLayoutView.heightOf(headerTextView)
        // The summed text heights go in as heightUsed, so the image gets what the spec leaves
        // after both texts, less padding and margins. For example, a 600 px spec with 40 px and 60
        // px texts and no padding leaves 500 px.
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, totalHeight)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }
}
