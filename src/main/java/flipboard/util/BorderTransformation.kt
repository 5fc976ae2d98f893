/*
 * Picasso transformation that turns the source into a square the size of its shorter side: the
 * centered square of the source is painted as a circle inset by the border width, then a stroked
 * ring fills that inset band. The key includes width and color, so Picasso caches each border
 * style separately.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to a circle and draws a ring of [borderWidth] pixels in [borderColor] around it,
 * as avatars are shown.
 */
class BorderTransformation(private val borderWidth: Int, private val borderColor: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val radius = size / 2f
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(android.graphics.Matrix().apply {
                    // Shifts the shader so the source's center lands on the square's center; a
                    // 200x100 source gives size 100 and a shift of 50 to the left.
                    setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
                })
            }
        }
        canvas.drawCircle(radius, radius, radius - borderWidth, imagePaint)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth.toFloat()
            color = borderColor
        }
        // A stroke is centered on its path, so a radius less half the width puts the ring flush
        // with the bitmap edge, covering the band the image left.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint)
        source.recycle()
        return result
    }

    override fun key() = "border-$borderWidth-$borderColor"
}
