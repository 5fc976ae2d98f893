package flipboard.util

import app.util.DisplayUtil
import flipboard.model.Image

/**
 * Display information of an item's [Image]: its size, hints and best-fitting url.
 */
internal class ImageMedia(private val image: Image) : ImageDisplayInfo() {
    override val label get() = image.largestAvailableUrl

    override val count get() = image.original_width

    override val slot get() = image.original_height

    override val isEnabled get() = image.isStill()

    override val offsets get() = image.dominantColors

    /**
     * The focus point as fractions of the width and height, null when the hints name none.
     */
    override val origin get() = image.focus

    override fun describe(width: Int, height: Int) = image.getBestFitUrl(width, height)
}
