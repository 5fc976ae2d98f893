/*
 * Color helpers that parse hex text into ARGB ints, build and cache matrix filters that paint a
 * solid color, scale a color's alpha, tint drawables in place, and add pressed-state feedback to a
 * background. createColorFilter keeps up to 30 filters keyed by color int, and resolveColorFilter
 * sends resource colors through that same cache.
 */
package app.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.LruCache

object ColorUtils {
    /**
     * Keyed by the full ARGB int, so colors that differ only in alpha get separate entries.
     */
    private val filterCache = LruCache<Int, ColorFilter>(30)

    @JvmStatic
    fun parseHexColor(hexString: String): Int {
        // The text is given without '#', which is prepended here. Text that cannot be parsed is
        // logged and yields opaque black.
        return try {
            Color.parseColor("#$hexString")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Color.BLACK
        }
    }

    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter {
        val cached = filterCache[color]
        if (cached != null) {
            return cached
        }

        // Replaces the RGB channels with the given color and scales alpha by the color's alpha
        val colorFilter = ColorMatrixColorFilter(
                floatArrayOf(0f, 0f, 0f, 0f, (color shr 16 and 0xff).toFloat(),
                        0f, 0f, 0f, 0f, (color shr 8 and 0xff).toFloat(),
                        0f, 0f, 0f, 0f, (color and 0xff).toFloat(),
                        0f, 0f, 0f, (color shr 24 and 0xff) / 255.0f, 0f))

        filterCache.put(color, colorFilter)
        return colorFilter
    }

    @JvmStatic
    fun resolveColorFilter(context: Context, colorId: Int): ColorFilter {
        return createColorFilter(context.getColorCompat(colorId))
    }

    @JvmStatic
    fun multiplyAlpha(color: Int, alpha: Float): Int {
        // Rounds half up and clamps to 0..255. For example, alpha 0x80 (128) times 0.5 gives 64.5,
        // which rounds to 64, while a factor of 3 on 200 clamps to 255.
        val a = ((color shr 24 and 0xff) * alpha + 0.5f).toInt().coerceIn(0, 255)
        return Color.argb(a, color shr 16 and 0xff, color shr 8 and 0xff, color and 0xff)
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        // Mutating first keeps the filter off other drawables that share the same constant state.
        drawable.mutate()
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        return drawable
    }

    fun addPressedFeedback(background: Drawable?, highlightColor: Int): Drawable? {
        // A fully transparent highlight would show nothing, so the background is returned
        // unchanged.
        if ((highlightColor shr 24 and 0xff) == 0) {
            return background
        }

        // On API 21 and above a ripple with the highlight color wraps the background. Older
        // versions stack a pressed-only color layer above the background.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)),
                    intArrayOf(highlightColor)), background, null)
        } else {
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(highlightColor))

            if (background == null) {
                stateListDrawable
            } else {
                LayerDrawable(arrayOf(background, stateListDrawable))
            }
        }
    }
}
