package flipboard.util

import android.graphics.PointF

/**
 * Contains the information about an image which is displayed.
 */
sealed class ImageDisplayInfo {
    /**
     * Each subtype supplies these values; label and origin may be null, and describe gives null
     * when no url fits.
     */
    abstract val slot: Int
    abstract val count: Int
    abstract val label: String?
    abstract val origin: PointF?
    abstract val offsets: IntArray
    abstract val isEnabled: Boolean

    abstract fun describe(width: Int, height: Int): String?
}
