package flipboard.util

import android.graphics.PointF
import app.util.DisplayUtil
import flipboard.model.ValidImage

internal class ValidImageSource(private val image: ValidImage) : ImageDisplayInfo() {
    private val url: String = image.getLargestAvailableUrl()
    private val width: Int = image.originalWidth
    private val height: Int = image.originalHeight
    private val dominantColors: IntArray = image.dominantColors
    /**
     * Null when the image has no focus point.
     */
    private val focusPoint: PointF? = image.focus?.let { focus -> PointF(focus.x, focus.y) }
    private val still: Boolean = image.isStill

    override val label: String
        get() = url

    /**
     * These generic overrides map to image fields: count is the width, slot the height, isEnabled
     * whether the image is still, offsets the dominant colors and origin the focus point.
     */
    override val count: Int
        get() = width

    override val slot: Int
        get() = height

    override val isEnabled: Boolean
        get() = still

    override val offsets: IntArray
        get() = dominantColors

    override val origin: PointF?
        get() = focusPoint

    /**
     * Given a width and height, returns the url that best fits the request.
     */
    override fun describe(width: Int, height: Int): String? {
        // Display DPI is passed so the chosen URL fits the physical pixel density, not only the
        // requested size.
        val metrics = DisplayUtil.displayMetrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }
}
