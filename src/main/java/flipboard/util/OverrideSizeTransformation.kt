package flipboard.util

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Scales the loaded bitmap to an overridden size. A non-positive side follows from the other side
 * and the bitmap's aspect ratio; with both sides non-positive the bitmap is left as it is.
 */
class OverrideSizeTransformation(private val width: Int, private val height: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        if (width <= 0 && height <= 0) {
            return source
        }
        val targetWidth = if (width > 0) width else maxOf(1, source.width * height / source.height)
        val targetHeight = if (height > 0) height else maxOf(1, source.height * width / source.width)
        if (targetWidth == source.width && targetHeight == source.height) {
            return source
        }
        val scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        if (scaled != source) {
            source.recycle()
        }
        return scaled
    }

    override fun key() = "override-size(${width}x$height)"
}
