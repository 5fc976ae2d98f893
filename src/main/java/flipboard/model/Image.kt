package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import app.store.JsonModel
import app.util.DisplayUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.min
import kotlin.math.roundToInt

data class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val videoURL: String? = null,
    var original_width: Int = 0,
    var original_height: Int = 0,
    var original_hints: String? = null,
    var original_features: String? = null,
    var attribution: String? = null,
    var canSaveImage: Boolean = true
) : JsonModel() {
    /**
     * The ranking of the image sizes, used to filter out images which are too big for a particular
     * use, or too small to be useful.  Defining them in this enum is helpful because it gives us
     * ascending ordering (by which we can find the smallest adequate image for our purpose) and
     * comparability.
     */
    enum class Size {
        /**
         * Declaration order defines compareTo, so these values must stay in ascending size order.
         */
        NA, S, M, L, XL
    }

    /**
     * Transient fields are kept out of serialization and rebuilt on demand. The scaled dimensions
     * stay -1 until computed.
     */
    @Transient
    var drawable: Drawable? = null

    @Transient
    private var scaledDimensionsCalculated = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    /**
     * The available image URLs with their sizes, sorted from smallest to largest.
     */
    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // Only URLs that parse are kept, so a size whose URL is malformed counts as unavailable.
        // The argument order must stay ascending, because callers read the first and last entries
        // as the smallest and largest.
        listOfNotNull(
            smallURL?.takeIf { it.toHttpUrlOrNull() != null }?.let { it to Size.S },
            mediumURL?.takeIf { it.toHttpUrlOrNull() != null }?.let { it to Size.M },
            largeURL?.takeIf { it.toHttpUrlOrNull() != null }?.let { it to Size.L },
            xlargeURL?.takeIf { it.toHttpUrlOrNull() != null }?.let { it to Size.XL },
        )
    }

    /**
     * Scales the original dimensions down to fit the maximum dimension of each size.
     */
    private fun initScaledDimensions() {
        // Fits the original into a square of the given bound while keeping the aspect ratio. For
        // example, 1000x500 gives min(240/1000, 240/500) = 0.24, so the small size is 240x120. A
        // zero dimension makes both ratios infinite, so the original values are copied unchanged.
        val smallScale = min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        // Images smaller than the bound are never scaled up.
        if (smallScale >= 1f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * smallScale).roundToInt()
            smallHeight = (original_height * smallScale).roundToInt()
        }

        val mediumScale = min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height)
        if (mediumScale >= 1f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * mediumScale).roundToInt()
            mediumHeight = (original_height * mediumScale).roundToInt()
        }

        val largeScale = min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height)
        if (largeScale >= 1f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * largeScale).roundToInt()
            largeHeight = (original_height * largeScale).roundToInt()
        }

        scaledDimensionsCalculated = true
    }

    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        // Computed lazily on first use, because the original dimensions may be set after
        // construction.
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        // Converts the desired on-screen size into the pixels an image must supply, capping
        // density at MAXIMUM_REQUIRED_PPI. For example, ydpi 420 and a desiredHeight of 840 give
        // 210 * (840 / 420) = 420 required pixels. On screens at or below the cap, the result
        // equals the desired size.
        val actualHeight = (MAXIMUM_REQUIRED_PPI.coerceAtMost(DisplayUtil.displayMetrics.ydpi) * (desiredHeight / DisplayUtil.displayMetrics.ydpi)).toInt()
        val actualWidth = (MAXIMUM_REQUIRED_PPI.coerceAtMost(DisplayUtil.displayMetrics.xdpi) * (desiredWidth / DisplayUtil.displayMetrics.xdpi)).toInt()
        // XL and NA are never measured, so they always count as large enough. This makes XL the
        // final fallback when it is present.
        return when (size) {
            Size.S -> smallWidth >= actualWidth && smallHeight >= actualHeight
            Size.M -> mediumWidth >= actualWidth && mediumHeight >= actualHeight
            Size.L -> largeWidth >= actualWidth && largeHeight >= actualHeight
            else -> true
        }
    }

    private fun largestAvailableSize(): Size {
        return sortedAvailableImages.lastOrNull()?.second ?: Size.NA
    }

    /**
     * Prefers medium, then large, then small, then the original. Unlike the sorted list, URLs are
     * not checked for validity here.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL ?: originalURL

    /**
     * The aspect ratio of the image.
     */
    fun aspectRatio(): Float {
        // Returns 0 when either dimension is not positive, so callers never divide by zero.
        return if (original_width <= 0 || original_height <= 0) 0.0f else original_width.toFloat() / original_height
    }

    /**
     * Whether an image larger than size S is available.
     */
    fun canShowOnCover(): Boolean {
        // Uses the enum ordering: only M, L or XL pass.
        return largestAvailableSize().compareTo(Size.S) > 0
    }

    /**
     * An image can't be shown full-bleed if its hints contain "graphic", "tiny" or "nocrop".
     */
    fun canShowFullBleed(): Boolean {
        return if (original_hints == null) {
            true
        } else !(original_hints!!.contains("graphic") ||
                original_hints!!.contains("tiny") ||
                original_hints!!.contains("nocrop"))
    }

    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        // The list is ascending, so the first size that passes is the smallest adequate image.
        for (currentImage in sortedAvailableImages) {
            return if (isSizeLargeEnough(currentImage.second, desiredWidth, desiredHeight)) {
                currentImage.first
            } else {
                continue
            }
        }
        // No listed size was large enough, or none is available. In either case this returns the
        // largest URL, which is null when the list is empty.
        return largestAvailableUrl
    }

    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    /**
     * The cached focus point.
     */
    @Transient
    private var focusCache: PointF? = null

    /**
     * @return the focus point from the hints, normalized by the original dimensions.
     */
    val focus: PointF?
        get() {
            // Only a successful parse is cached. A missing or unparseable focus is parsed again on
            // every read.
            if (focusCache != null) return focusCache
            if (original_hints == null) return null

            var focusIndex = original_hints!!.indexOf("focus-")
            if (focusIndex >= 0) {
                try {
                    // Skips the six characters of "focus-" so that parsing starts at the x value.
                    focusIndex += 6
                    val minus = original_hints!!.indexOf('-', focusIndex)
                    // The y value ends at the next comma, or at the end of the hints when no comma
                    // follows.
                    val comma = original_hints!!.indexOf(',', minus + 1).let { if (it < 0) original_hints!!.length else it }
                    val focusX = original_hints!!.substring(focusIndex, minus).toInt().toFloat()
                    val focusY = original_hints!!.substring(minus + 1, comma).toInt().toFloat()
                    // Normalized by the original dimensions. For example, "focus-120-80" on a
                    // 240x160 image gives (0.5, 0.5).
                    focusCache = PointF(focusX / original_width, focusY / original_height)
                } catch (e: NumberFormatException) {
                    // Just return null.
                } catch (e: IndexOutOfBoundsException) {
                    // Just return null.
                }

            }
            return focusCache
        }

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    val smallestUrl: String?
        get() = smallestAvailableUrl

    /**
     * Get the number of pixels in the original image.
     */
    val numPixels: Int
        get() = original_width * original_height

    /**
     * Does the image have valid dimensions?
     */
    fun hasValidDimensions() = original_width > 0 && original_height > 0

    /**
     * Does the image have at least one valid sized URL?
     */
    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    private fun getHint(hintName: String): String? {
        if (original_hints == null) {
            return null
        }
        val hints = original_hints!!.split(',')
        for (hint in hints) {
            // Returns the first comma-separated hint containing the name as a substring, not only
            // exact matches.
            if (hint.contains(hintName)) return hint
        }
        return null
    }

    fun isGraphic(): Boolean {
        if (original_hints != null) {
            return original_hints!!.contains("graphic")
        }
        return false
    }

    fun isLandscape(): Boolean {
        // A ratio of exactly 16:10 (1.6) counts as landscape.
        return aspectRatio() >= ASPECT_RATIO_16_BY_10
    }

    /**
     * Is this image flagged as a still?
     */
    fun isStill(): Boolean = original_hints?.contains("still") ?: false

    /**
     * Is it a valid image; does it have the barest requirements for display?
     */
    val isValid: Boolean
        get() = hasValidUrl() || drawable != null

    /**
     * The colors are stored in a string that looks like this:
     * domcolor-AB4E37-FFFFFF-B0C0C0-D9662A
     */
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val hints = original_hints
        val domcolorStartIndex = hints?.indexOf("domcolor-") ?: -1
        // An absent hint gives an empty array rather than null.
        if (hints == null || domcolorStartIndex <= -1) {
            intArrayOf()
        } else {
            var domcolorEndIndex = hints.indexOf(",", domcolorStartIndex)
            if (domcolorEndIndex == -1) {
                domcolorEndIndex = hints.length
            }

            // Substring off the domcolor part of the hint, and split it into individual hex codes.
            val colorsArray = hints.substring(domcolorStartIndex + 9, domcolorEndIndex).split("-".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            try {
                IntArray(colorsArray.size).also {
                    for (i in colorsArray.indices) {
                        it[i] = Color.parseColor("#" + colorsArray[i])
                    }
                }
            } catch (e: IllegalArgumentException) {
                intArrayOf()
            }
        }
    }

    /**
     * Get the optional background color hint.
     */
    @delegate:Transient
    val backgroundColorHint: Int? by lazy {
        getHint("backgroundcolor")?.let { color ->
            val colorString = color.split('-').getOrNull(1)
            if (colorString != null) {
                try {
                    Color.parseColor("#$colorString")
                } catch (e: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
        }
    }

    fun noCrop(): Boolean = original_hints?.contains("nocrop") ?: false

    companion object {
        /**
         * The general dimensions to which we want to conform any small, medium, or large image.
         */
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024

        /**
         * Upper bound on the display density used when converting a desired size into required image pixels.
         */
        private const val MAXIMUM_REQUIRED_PPI = 210.0f

        /**
         * The aspect ratio at or above which an image counts as landscape.
         */
        private const val ASPECT_RATIO_16_BY_10 = 1.6f
    }
}
