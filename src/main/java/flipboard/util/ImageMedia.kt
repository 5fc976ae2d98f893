package flipboard.util

import app.util.DisplayUtil
import flipboard.model.Image

/**
 * Display information of an item's [Image]: its size, hints and best-fitting url.
 */
internal class ImageMedia(private val image: Image) : ImageDisplayInfo() {
    override val largestUrl get() = image.largestAvailableUrl

    override val originalWidth get() = image.original_width

    override val originalHeight get() = image.original_height

    override val isStill get() = image.isStill()

    override val dominantColors get() = image.dominantColors

    /**
     * The focus point as fractions of the width and height, null when the hints name none.
     */
    override val focusPoint get() = image.focus

    override fun bestFitUrl(width: Int, height: Int) = image.getBestFitUrl(width, height)
}
