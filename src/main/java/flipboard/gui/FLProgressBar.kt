/*
 * Draws a horizontal progress bar. The stored progress is read against a 0–100 range, the left
 * part up to that fraction is filled with the foreground color, and the rest is filled with the
 * background color. The colors come from XML attributes and default to black and light gray.
 * setProgress triggers a redraw only when the value actually changes.
 */
package flipboard.gui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.inverseLerp
import flipboard.app.R

class FLProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var progress = 0f
    private val paint: Paint = Paint()
    private var foregroundColor: Int = Color.BLACK
    private var backgroundColor: Int = Color.LTGRAY

    init {
        readStyleAttributes(context, attrs)
    }

    /**
     * Without attributes the default colors stay; the TypedArray is recycled after use.
     */
    private fun readStyleAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val ids: IntArray = R.styleable.FLProgressBar
            val ta: TypedArray = context.obtainStyledAttributes(attrs, ids, 0, 0)
            foregroundColor = ta.getColor(R.styleable.FLProgressBar_foregroundColor, foregroundColor)
            backgroundColor = ta.getColor(R.styleable.FLProgressBar_backgroundColor, backgroundColor)
            ta.recycle()
        }
    }

    fun getProgress(): Float {
        return this.progress
    }

    override fun onDraw(canvas: Canvas) {
        val maxX = width.toFloat()
        val maxY = height.toFloat()
        // progress is read against the range 0 to 100 and scaled to a fraction of the bar's width.
        val percent = inverseLerp(progress, 0f, 100f)
        val forwardEndX = width * percent

        paint.color = foregroundColor
        canvas.drawRect(0f, 0f, forwardEndX, maxY, paint)

        paint.color = backgroundColor
        canvas.drawRect(forwardEndX, 0f, maxX, maxY, paint)
    }

    fun setProgress(progress: Float) {
        // Skips invalidate when the same value is set again, which avoids a redundant redraw.
        val dirty = this.progress != progress
        this.progress = progress
        if (dirty) {
            invalidate()
        }
    }
}
