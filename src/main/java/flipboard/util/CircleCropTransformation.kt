/*
 * Picasso transformation that cuts the centered square from the source, paints it through a shader
 * as a circle filling that square, and recycles the bitmaps it no longer needs.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the loaded bitmap to the largest centered circle; the corners are left transparent.
 */
class CircleCropTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // createBitmap can return the source itself when the square is the whole image, so the
        // same bitmap is recycled only once.
        if (squared != source) {
            squared.recycle()
        }
        source.recycle()
        return result
    }

    override fun key() = "circle-crop"
}
