/*
 * Turns an Image into a ValidImage, or into null when it has no sized URL. The helpers each read
 * the comma-separated original_hints string on their own: "domcolor-" gives hex colors, "focus-"
 * gives a pixel point scaled into a fraction of the original size, and "nocrop" gives a flag. A
 * missing or malformed tag gives an empty, null or false value rather than an error.
 */
package flipboard.model

import android.graphics.Color
import app.util.toNullIfBlank

/**
 * Reads from just after "domcolor-" up to the next comma or the end, and parses each
 * dash-separated token as "#" plus the token. For example, "domcolor-aabbcc-112233,x" gives two
 * colors.
 */
private fun Image.getDominantColors(): IntArray {
    val hints: String? = original_hints

    if (hints != null) {
        val startIndex = original_hints!!.indexOf("domcolor-")

        if (startIndex > -1) {
            var endIndex = original_hints!!.indexOf(",", startIndex)

            if (endIndex == -1) {
                endIndex = original_hints!!.length
            }

            val substring = original_hints!!.substring(startIndex + "domcolor-".length, endIndex)
            // Dropping trailing empty tokens makes "domcolor-aabbcc-" parse as one color, where
            // the empty token would otherwise make parseColor throw.
            val tokens = substring.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            return try {
                IntArray(tokens.size) {
                    // Color.parseColor throws IllegalArgumentException on a malformed token; such a
                    // tag yields no colors.
                    Color.parseColor("#${tokens[it]}")
                }
            } catch (ignored: IllegalArgumentException) {
                IntArray(0)
            }
        }
    }

    return IntArray(0)
}

/**
 * Only the four sized URLs count, so an image that has just originalURL is rejected.
 */
private fun Image.hasNoValidUrls(): Boolean {
    return listOf(smallURL, mediumURL, largeURL, xlargeURL).all { it.isNullOrEmpty() }
}

/**
 * With "focus-200-100" on a 400 by 200 original, the result is Focus(0.5, 0.5). If no dash follows
 * the x value, endx is -1, substring throws, and the result is null.
 */
private fun Image.parseFocus(): Focus? {
    val hints = original_hints ?: return null
    val prefix = "focus-"
    val idx = hints.indexOf(prefix)
    if (idx >= 0) {
        val start = idx + prefix.length
        try {
            val endx = hints.indexOf('-', start)
            // The y value runs to the comma after the dash, or to the end of the hints.
            val endy = hints.indexOf(',', endx + 1).let { if (it < 0) hints.length else it }
            val x = Integer.valueOf(hints.substring(start, endx)).toFloat()
            val y = Integer.valueOf(hints.substring(endx + 1, endy)).toFloat()
            return Focus(x / original_width, y / original_height)
        } catch (ignored: NumberFormatException) {
        } catch (ignored: IndexOutOfBoundsException) {
        }
    }
    return null
}

private fun Image.parseNoCrop(): Boolean {
    val hints = original_hints ?: return false
    // This matches "nocrop" anywhere in the hints, not only as a whole tag.
    return hints.contains("nocrop")
}

/**
 * The null check uses isNullOrEmpty, so whitespace-only URLs pass it even though each URL is then
 * passed through toNullIfBlank.
 */
fun Image.toValidImage(): ValidImage? {
    if (hasNoValidUrls()) {
        return null
    }

    return ValidImage.create(
        originalURL = originalURL?.toNullIfBlank(),
        smallURL = smallURL?.toNullIfBlank(),
        mediumURL = mediumURL?.toNullIfBlank(),
        largeURL = largeURL?.toNullIfBlank(),
        xlargeURL = xlargeURL?.toNullIfBlank(),
        originalWidth = original_width,
        originalHeight = original_height,
        attribution = attribution?.toNullIfBlank(),
        canSaveImage = canSaveImage,
        dominantColors = getDominantColors(),
        isSuitableForFullPage = canShowFullBleed(),
        isStill = isStill(),
        focus = parseFocus(),
        noCrop = parseNoCrop()
    )
}
