/*
 * Adapts a ValidImage to ImageDisplayInfo. The largest URL, original size, dominant colors, focus
 * point and still flag are read once at construction into fields. bestFitUrl asks the image on
 * each call, passing the requested size along with the display's horizontal and vertical dpi from
 * DisplayUtil.
 */
package flipboard.util

import android.graphics.PointF
import app.util.DisplayUtil
import flipboard.model.ValidImage

internal class ValidImageSource(private val image: ValidImage) : ImageDisplayInfo() {
    private val url: String = image.getLargestAvailableUrl()
    private val width: Int = image.originalWidth
    private val height: Int = image.originalHeight
    override val dominantColors: IntArray = image.dominantColors
    override val focusPoint: PointF? = image.focus?.let { focus -> PointF(focus.x, focus.y) }
    private val still: Boolean = image.isStill

    override val largestUrl: String
        get() = url

    override val originalWidth: Int
        get() = width

    override val originalHeight: Int
        get() = height

    override val isStill: Boolean
        get() = still

    /**
     * Given a width and height, returns the url that best fits the request.
     */
    override fun bestFitUrl(width: Int, height: Int): String? {
        val metrics = DisplayUtil.displayMetrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }
}
