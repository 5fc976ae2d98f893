/*
 * Implements a Picasso Transformation that fills a width-by-height box and crops the overflow on
 * one axis, keeping the focus point in view. focus is used as a fraction of the scaled image size.
 * transform picks the output size, scales the source to cover it, and uses cropOffsetX or
 * cropOffsetY to shift the image toward the focus. key encodes size and focus so each variant is
 * cached apart.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

/**
 * Transform to crop image,
 * attempting to keep a given focus point in the image.
 */
class FocusedCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    /**
     * Returns an offset of zero or less that moves focusPos to the centre of the constraint. It
     * clamps to 0 near the start and to constraintLength minus totalLength near the end, so no
     * blank edge shows.
     */
    private fun cropOffsetX(constraintLength: Int, totalLength: Float, focusPos: Float): Float {
        val halfConstraint = (constraintLength / 2).toFloat()
        if (focusPos <= halfConstraint) {
            return 0f
        } else if (totalLength - focusPos <= halfConstraint) {
            return constraintLength - totalLength
        }
        return halfConstraint - focusPos
    }

    /**
     * Vertical twin of cropOffsetX: with constraint 50, total 100 and focusPos 50, the half is 25,
     * neither clamp applies, and the result is 25 - 50 = -25.
     */
    private fun cropOffsetY(constraintLength: Int, totalLength: Float, focusPos: Float): Float {
        val halfConstraint = (constraintLength / 2).toFloat()
        if (focusPos <= halfConstraint) {
            return 0f
        } else if (totalLength - focusPos <= halfConstraint) {
            return constraintLength - totalLength
        }
        return halfConstraint - focusPos
    }

    override fun key(): String {
        return "${width}x${height}" + "-focus-" + focus
    }

    override fun transform(source: Bitmap): Bitmap {
        var result = source
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        var scaledWidth: Int
        var scaledHeight: Int

        // A source larger than the box on both sides is cropped to the exact box. Otherwise the
        // output keeps the box's aspect ratio at a smaller size: box 200x100 with source 100x100
        // gives scale 2 and output 100x50.
        if (result.width > width && result.height > height) {
            scaledWidth = width
            scaledHeight = height
        } else {
            val scale = Math.max(width / result.width.toFloat(), height / result.height.toFloat())
            scaledWidth = (width / scale).toInt()
            scaledHeight = (height / scale).toInt()
        }

        var targetWidth = scaledWidth.toFloat()
        val targetWidthRatio = targetWidth / result.width.toFloat()
        var targetHeight = scaledHeight.toFloat()
        val targetHeightRatio = targetHeight / result.height.toFloat()

        // The bad size is only reported; the block below then skips the crop and returns the
        // source unchanged.
        if ((scaledWidth <= 0 || scaledHeight <= 0)) {
            CrashReporter.reportException(
                    IllegalStateException("Bad size in focused cropping"),
                    "Key: " + key() + ", scaled size: " + scaledWidth + "x" + scaledHeight + ". Source size: " + result.width + "x" + result.height)
        }


        // Equal ratios need no crop, so the source is returned as is, without resizing.
        if (targetWidthRatio != targetHeightRatio && scaledWidth > 0 && scaledHeight > 0) {

            // Bitmap.config can be null, so RGB_565 is used as the fallback.
            val config = result.config ?: Bitmap.Config.RGB_565

            val newBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, config)

            val larger = Math.max(targetWidthRatio, targetHeightRatio)

            var dx = 0f
            var dy = 0f

            // The axis with the smaller ratio is scaled by the larger one, so the image covers the
            // box and overflows only on that axis. In the 100x50 example the height grows to 100
            // and dy becomes -25.
            if (targetWidthRatio < targetHeightRatio) {
                targetWidth = larger * result.width.toFloat()
                dx = cropOffsetX(scaledWidth, targetWidth, targetWidth * focus.x)
            } else {
                targetHeight = larger * result.height.toFloat()
                dy = cropOffsetY(scaledHeight, targetHeight, targetHeight * focus.y)
            }

            val rectF = RectF(dx, dy, targetWidth + dx, targetHeight + dy)
            val canvas = Canvas(newBitmap)
            canvas.drawBitmap(result, null, rectF, null)
            // The source is recycled once it has been drawn, because a Picasso transformation that
            // returns a new bitmap must recycle its input.
            result.recycle()
            result = newBitmap
        }
        return result
    }
}
