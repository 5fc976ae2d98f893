package flipboard.gui

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Choreographer
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageManager
import kotlin.math.max

/**
 * Shows an image scaled to fill the view's height and slides it slowly from side to side; the
 * offset can also be moved by hand with [panBy].
 */
class PanningImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), Choreographer.FrameCallback {
    private val panSpeed = resources.displayMetrics.density * 0.5f
    private var panX = 0f
    private var direction = -1
    private var panning = false

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        ImageManager.createBuilder(context).load(image).into(this)
    }

    fun startPanning() {
        if (!panning) {
            panning = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun stopPanning() {
        panning = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    /** Moves the image with a finger moving [dx] pixels to the left. */
    fun panBy(dx: Int) {
        panX -= dx
        updateMatrix()
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!panning) return
        panX += direction * panSpeed
        // Turns back at either edge of the image.
        val minX = width - scaledWidth()
        if (panX <= minX || panX >= 0f) direction = -direction
        updateMatrix()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun scale(): Float {
        val d = drawable ?: return 1f
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return 1f
        return max(height.toFloat() / d.intrinsicHeight, width.toFloat() / d.intrinsicWidth)
    }

    private fun scaledWidth(): Float = (drawable?.intrinsicWidth ?: 0) * scale()

    private fun updateMatrix() {
        // Keeps the image covering the view: the offset stays between the right edge and 0.
        panX = panX.coerceIn(minOf(0f, width - scaledWidth()), 0f)
        val scale = scale()
        setImageMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate(panX, 0f)
        })
    }
}
