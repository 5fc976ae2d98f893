/*
 * Measures and lays out a welcome tile: a background and centred logo in a top band, decorative
 * rows, then header and subheader centred above a continue button pinned to the bottom. onMeasure
 * shrinks the texts up to eight times to fit the height left under a width-sized square; if they
 * still do not fit, it hides the decorative views, restores the starting text sizes and switches
 * to the brand colour. The smallLayout flag it sets is read by onLayout, so layout relies on
 * measure having run first.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.R
import app.util.getThemeColor

class WelcomeTileView(context: Context) : BaseLayoutView(context) {

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.view_welcome_tile, this)
    }

    private val textColor: Int = context.getThemeColor(R.attr.textColorBlack)

    private val backgroundView by bindViewFromView<View>(R.id.background_image)
    private val secondRowSquareView by bindViewFromView<View>(R.id.second_row_square)
    private val thirdRowRectangleView by bindViewFromView<View>(R.id.third_row_rectangle)
    private val bottomAreaView by bindViewFromView<View>(R.id.bottom_area)
    private val logoView by bindViewFromView<ImageView>(R.id.logo)
    private val headerView by bindViewFromView<TextView>(R.id.header)
    private val subheaderView by bindViewFromView<TextView>(R.id.subheader)

    val continueButton by bindViewFromView<IconButton>(R.id.continue_button)

    private val textColorForSmallDevices by bindColorFromView(R.color.brand_500)

    /**
     * Written by onMeasure and read by onLayout to skip the decorative rows.
     */
    private var smallLayout = false

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = getPaddingLeft()
        val r = right - left - getPaddingRight()
        var currentTop = getPaddingTop()
        layoutHelper.layoutTop(backgroundView, currentTop, l, r, Gravity.CENTER_HORIZONTAL)
        // Centres the logo in a band a third of the content width high; e.g. width 300 gives a
        // band of 100 and a logo of 40 starts 30 down.
        currentTop += ((r - l) / 3 - layoutHelper.heightWithMargins(logoView)) / 2
        layoutHelper.layoutTop(logoView, currentTop, l, r, Gravity.CENTER_HORIZONTAL)
        currentTop = getPaddingTop() + (r - l) / 3

        if (!smallLayout) {
            // layoutTop returns the height it used, which advances currentTop down the rows.
            currentTop += layoutHelper.layoutTop(secondRowSquareView, currentTop, l, r, Gravity.RIGHT)
            currentTop += layoutHelper.layoutTop(thirdRowRectangleView, currentTop, l, r, Gravity.RIGHT)
            layoutHelper.layoutTop(bottomAreaView, currentTop, l, r, Gravity.CENTER_HORIZONTAL)
        }
        val anchorTop = currentTop
        val b = bottom - top - getPaddingBottom()
        // Gap left between anchorTop and the button once the text block is removed; halving it and
        // adding anchorTop centres the text. Example: b 800, button 100, anchor 400, texts 200
        // give 100, then 50, so the header starts at 450.
        currentTop = b - layoutHelper.layoutBottom(continueButton, b, l, r, Gravity.CENTER_HORIZONTAL) - currentTop - (layoutHelper.heightWithMargins(headerView) +
            layoutHelper.heightWithMargins(subheaderView))
        currentTop /= 2
        currentTop += anchorTop
        currentTop += layoutHelper.layoutTop(headerView, currentTop, l, r, Gravity.CENTER_HORIZONTAL)
        layoutHelper.layoutTop(subheaderView, currentTop, l, r, Gravity.CENTER_HORIZONTAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        measureChildView(continueButton, widthMeasureSpec, heightMeasureSpec)
        val minRectangleHeight = layoutHelper.heightWithMargins(continueButton)

        // Height below a width-sized square; e.g. 1080 by 1600 leaves 520.
        val freeSpace = height - width
        var fontSizeHeader = 46f
        var fontSizeSubheader = 18f

        // Space left for the header and subheader once the continue button is placed
        val minFreeSpace = freeSpace - minRectangleHeight

        // Shrink the texts, at most 8 times, until they fit
        var attemptsLeft = 8
        // Each pass applies the current sizes, measures, then lowers them for the next pass:
        // 46/18, 44/17, down to 32/11 on the eighth.
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeHeader)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeSubheader)

            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)

            fontSizeHeader -= 2
            fontSizeSubheader -= 1
            attemptsLeft--
            val textHeight = layoutHelper.heightWithMargins(headerView) + layoutHelper.heightWithMargins(subheaderView)
            // Example: free space 520, button 120 and texts 300 give 520 < 420, false, so the
            // texts fit and the loop stops.
            smallLayout = freeSpace < (minRectangleHeight + textHeight)
        } while (smallLayout && attemptsLeft > 0 && smallLayout && minFreeSpace < textHeight)

        // Side of the square row, height of the rectangle row, and three times the logo height;
        // width 900 gives 300.
        val margin = width / 3

        if (smallLayout) {
            secondRowSquareView.isVisible = false
            thirdRowRectangleView.isVisible = false
            bottomAreaView.isVisible = false

            // Small layout keeps the starting sizes, since the texts sit over a full-height
            // background instead of below the square.
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColorForSmallDevices)
            subheaderView.setTextColor(textColorForSmallDevices)
        } else {
            secondRowSquareView.isVisible = true
            secondRowSquareView.layoutParams.width = margin
            secondRowSquareView.layoutParams.height = margin
            measureChildView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)
            thirdRowRectangleView.isVisible = true
            thirdRowRectangleView.layoutParams.width = margin * 2
            thirdRowRectangleView.layoutParams.height = margin
            measureChildView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)
            bottomAreaView.isVisible = true
            bottomAreaView.layoutParams.width = width
            // The bottom area covers the whole height below the width-sized square.
            bottomAreaView.layoutParams.height = freeSpace
            measureChildView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColor)
            subheaderView.setTextColor(textColor)
        }
        backgroundView.layoutParams.width = width
        // Square background in the normal layout, full height in the small one.
        backgroundView.layoutParams.height = if (smallLayout) height else width
        measureChildView(backgroundView, widthMeasureSpec, heightMeasureSpec)
        // Logo is measured exactly a ninth of the width high.
        logoView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(margin / 3, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

}
