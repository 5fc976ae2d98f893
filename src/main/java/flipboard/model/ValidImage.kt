package flipboard.model

import kotlin.math.roundToInt

class ValidImage private constructor(
    /**
     * URL for original version of this image, if available.
     */
    val originalURL: String? = null,

    private val smallURL: String? = null,
    private val mediumURL: String? = null,
    private val largeURL: String? = null,
    private val xlargeURL: String? = null,

    /**
     * The width of the original image in pixels.
     */
    var originalWidth: Int = DEFAULT_WIDTH,

    /**
     * The height of the original image in pixels.
     */
    var originalHeight: Int = DEFAULT_HEIGHT,

    /**
     * Who should be attributed for this image, if needed.
     */
    var attribution: String? = null,

    /**
     * Whether or not we're allowed to download this image.
     */
    var canSaveImage: Boolean = true,

    /**
     * The dominant colors in this image
     */
    val dominantColors: IntArray = intArrayOf(),

    /**
     * Whether or not the image is suitable for full-width image
     */
    val isSuitableForFullPage: Boolean = false,

    /**
     * Whether or not the image is still image
     */
    val isStill: Boolean = true,

    val focus: Focus? = null,

    val noCrop: Boolean = false
) {
    /**
     * Find all the available image sizes and sort them in ascending order (smallest to largest). We need to handle the
     * fact that there's limited information about the image when it only contains the set of fixed sizes.
     */
    private val sortedAvailableImages by lazy {
        // Per-size estimates are only possible when both original dimensions are positive. Order
        // S, M, L, XL keeps the list ascending, which getBestFitUrl relies on.
        if (originalWidth > 0 && originalHeight > 0) {
            // Blank or null URLs are dropped by wrap, so only usable sizes remain.
            listOfNotNull(
                wrap(smallURL, Size.S),
                wrap(mediumURL, Size.M),
                wrap(largeURL, Size.L),
                wrap(xlargeURL, Size.XL)
            )
        } else {
            // Without the original dimensions only a single URL is offered
            val smallest = listOfNotNull(smallURL, mediumURL, largeURL, xlargeURL).first()
            // Without real dimensions there is nothing to rank. create guarantees at least one
            // non-null URL, so first() finds one.
            listOf(ImageWithSize(smallest, originalWidth, originalHeight))
        }
    }

    /**
     * Wrap original url with an estimated width and height after scaling it per item size.
     * For example, if wrapping small image, scaling factor is estimated to be (240f / width) or (240f / height)
     * depending on which value is smaller and downscaling width and height by this factor if it is below 1.0.
     */
    private fun wrap(url: String?, size: Size): ImageWithSize? {
        // A blank URL counts as missing here, as it does in create.
        return if (url?.isNotBlank() == true) {
            when (size) {
                Size.S -> MAXIMUM_IMAGE_DIMENSION_SMALL
                Size.M -> MAXIMUM_IMAGE_DIMENSION_MEDIUM
                // XL has no maximum and keeps the original dimensions.
                Size.L -> MAXIMUM_IMAGE_DIMENSION_LARGE
                else -> return ImageWithSize(url, originalWidth, originalHeight)
            }.let { maxDimension ->
                (maxDimension / originalWidth).coerceAtMost(maxDimension / originalHeight).let { factor ->
                    if (factor >= 1f) {
                        // Images never get scaled up; a factor of 1 or more keeps the original
                        // size.
                        ImageWithSize(url, originalWidth, originalHeight)
                    } else {
                        // The factor is the smaller of the two ratios, so the longer side lands on
                        // the maximum. Example: small of 1200x1600 gives min(0.2, 0.15) = 0.15, so
                        // 180x240.
                        ImageWithSize(
                            url,
                            (originalWidth * factor).roundToInt(),
                            (originalHeight * factor).roundToInt()
                        )
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * The aspect ratio of this image, as (width / height) in pixels
     */
    fun aspectRatio(): Float {
        // Non-positive dimensions yield 0, so such images never count as landscape.
        return if (originalWidth <= 0 || originalHeight <= 0) {
            0f
        } else {
            originalWidth * 1f / originalHeight
        }
    }

    enum class Size {
        /**
         * Width and height should be scaled to "feel" 240 pixels
         */
        S,

        /**
         * Width and height should be scaled to "feel" 500 pixels
         */
        M,

        /**
         * Width and height should be scaled to "feel" 1024 pixels
         */
        L,

        /**
         * Not scaled; estimated at the original dimensions.
         */
        XL
    }

    /**
     * Attempts to find the best-matching URL, based on the desired size and display density.
     *
     * @param desiredWidth, the width in pixels you want.
     * @param desiredHeight, the height in pixels you want.
     * @param widthDpi, the horizontal density of the display.
     * @param heightDpi, the vertical density of the display.
     */
    fun getBestFitUrl(
        desiredWidth: Int,
        desiredHeight: Int,
        widthDpi: Float,
        heightDpi: Float
    ): String {
        // Constrain desired density to MAXIMUM_REQUIRED_PPI.
        val maximumPpi = MAXIMUM_REQUIRED_PPI
        // Density above 210 is capped, so needed pixels scale by min(dpi, 210) / dpi. Example:
        // 1000 px at 420 dpi needs only 500.
        val desiredDensityHeight = (desiredHeight / heightDpi * heightDpi.coerceAtMost(maximumPpi)).toInt()
        val desiredDensityWidth = (desiredWidth / widthDpi * widthDpi.coerceAtMost(maximumPpi)).toInt()

        // Relies on ascending order: the first match is the smallest image that is large enough,
        // otherwise the largest available.
        return sortedAvailableImages
            // Find the first available image with both dimensions at least the desired values
            .firstOrNull { image -> image.width >= desiredDensityWidth && image.height >= desiredDensityHeight }
            // If no image fulfills that, take the last available one
            ?.url ?: sortedAvailableImages.last().url
    }

    /**
     * Returns the image URL for the largest available image.
     */
    fun getLargestAvailableUrl(): String {
        return sortedAvailableImages.last().url
    }

    fun isLandscape(): Boolean {
        // Example: 1600x900 is 1.78, landscape; 1200x900 is 1.33, not.
        return aspectRatio() >= MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE
    }

    private class ImageWithSize(val url: String, val width: Int, val height: Int)

    companion object {
        // Default dimensions when none are given
        private const val DEFAULT_WIDTH = 1200
        /**
         * Used when no dimensions are supplied, so size estimates still work.
         */
        private const val DEFAULT_HEIGHT = 1600

        /**
         * Maximum dimensions of the small, medium and large image sizes.
         */
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240f
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500f
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024f

        // Cap on the pixel density used to pick an image.
        private const val MAXIMUM_REQUIRED_PPI = 210f

        // From this width/height ratio on, an image counts as landscape
        private const val MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE = 1.6f

        /**
         * Returns null when none of the sized URLs is set.
         */
        fun create(
            originalURL: String? = null,
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalWidth: Int = DEFAULT_WIDTH,
            originalHeight: Int = DEFAULT_HEIGHT,
            attribution: String? = null,
            canSaveImage: Boolean = true,
            dominantColors: IntArray = intArrayOf(),
            isSuitableForFullPage: Boolean = false,
            isStill: Boolean = true,
            focus: Focus? = null,
            noCrop: Boolean = false
        ): ValidImage? {
            // Null or blank counts as absent; originalURL alone is not enough for an instance.
            val anyLarge = listOf(smallURL, mediumURL, largeURL, xlargeURL).firstOrNull { !it.isNullOrBlank() }
            return anyLarge?.let {
                ValidImage(
                    originalURL, smallURL, mediumURL, largeURL, xlargeURL,
                    originalWidth, originalHeight,
                    attribution, canSaveImage, dominantColors, isSuitableForFullPage,
                    isStill, focus, noCrop
                )
            }
        }
    }
}
