/*
 * Draws a scaled preview of a SectionPageTemplate for one orientation: a gray background with each
 * template area drawn as an inset rectangle and labelled with its 1-based number. Area positions
 * and sizes are multiplied by the view's width and height. onMeasure derives the height from the
 * offered width and the screen's aspect ratio.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.util.DisplayUtil
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

@SuppressLint("ViewConstructor")
internal class SectionPagePreview(context: Context, private val template: SectionPageTemplate, private val isPortrait: Boolean, private val isColored: Boolean) : View(context) {
    private val paint: Paint = Paint()

    init {
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.boldTypeface
        DisplayUtil.applyTextStyle(context, paint)
    }

    // Cycles through red, green and blue, changing the brightness every three areas.
    fun colorForIndex(i: Int): Int {
        val brightnessStep = (i / 3) * 60
        // The remainder keeps the step below 128, so brightness stays within 128..255; e.g. i=3
        // gives 188, i=6 gives 248, i=9 gives 180.
        val brightness = 128 + brightnessStep % 128
        val index = i % 3
        return if (index == 0) {
            Color.rgb(brightness, 0, 0)
        } else if (index != 1) {
            Color.rgb(0, 0, brightness)
        } else {
            Color.rgb(0, brightness, 0)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        var i = 0
        paint.color = Color.GRAY
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, paint)
        for (templateArea in template.getAreas(isPortrait)) {
            val x = templateArea.getX(isPortrait) * viewWidth
            val y = templateArea.getY(isPortrait) * viewHeight
            val right = x + (templateArea.getWidth(isPortrait) * viewWidth)
            val bottom = y + (templateArea.getHeight(isPortrait) * viewHeight)
            var areaColor = Color.LTGRAY
            if (isColored) {
                areaColor = colorForIndex(i)
            }
            paint.color = areaColor
            // Shrinks the rectangle by 2 px on each side so the gray background shows as a border
            // between neighbouring areas.
            val f3 = x + 2.0f
            val f4 = y + 2.0f
            val f5 = right - 2.0f
            val f6 = bottom - 2.0f
            canvas.drawRect(f3, f4, f5, f6, paint)
            // Opaque white for the number label.
            paint.color = Color.WHITE
            val areaNumber = i + 1
            val label = areaNumber.toString()
            // Centres the label horizontally by its measured width; adding half the text size to
            // the middle pushes the baseline down to roughly centre it vertically.
            canvas.drawText(label, x + ((right - x) / 2.0f) - (paint.measureText(label) / 2.0f), y + ((bottom - y) / 2.0f) + (paint.textSize / 2.0f), paint)
            i = areaNumber
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(i: Int, i2: Int) {
        val size = MeasureSpec.getSize(i)
        val screenWidth = DisplayUtil.getScreenWidth()
        val screenHeight = DisplayUtil.getScreenHeight()
        // Long side over short side, e.g. 1920x1080 gives about 1.78, whatever the current
        // rotation.
        val aspectRatio = Math.max(screenWidth, screenHeight).toFloat() / Math.min(screenWidth, screenHeight)
        // Height follows the width spec only: width 300 gives 533 in portrait and 168 in landscape
        // with that ratio.
        if (isPortrait) {
            setMeasuredDimension(size, (size.toFloat() * aspectRatio).toInt())
        } else {
            setMeasuredDimension(size, (size.toFloat() / aspectRatio).toInt())
        }
    }
}
