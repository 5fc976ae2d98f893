package flipboard.util

import android.graphics.PointF

/**
 * Contains the information about an image which is displayed.
 */
sealed class ImageDisplayInfo {
    /**
     * Each subtype supplies these values; largestUrl and focusPoint may be null, and bestFitUrl
     * gives null when no url fits.
     */
    abstract val originalHeight: Int
    abstract val originalWidth: Int
    abstract val largestUrl: String?
    abstract val focusPoint: PointF?
    abstract val dominantColors: IntArray
    abstract val isStill: Boolean

    abstract fun bestFitUrl(width: Int, height: Int): String?
}
