package flipboard.model

/**
 * A page layout: the areas items are placed in, as fractions of the page, and the page sizes (in
 * dp) it suits. Landscape pages use landscapeAreas, or else the portrait areas turned on their side.
 */
class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minPortraitRatio: Float = 0f,
    val areas: List<Area>,
    val landscapeAreas: List<Area>? = null,
    val canBeUsedAsFallback: Boolean = false,
    val hasHeroItem: Boolean = false,
    val forStatusItems: Boolean = false,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val minHeightDp: Int = 0,
    val maxHeightDp: Int = Int.MAX_VALUE,
    /**
     * At most how often (share of pages) the template may be used; 0 for no limit.
     */
    val maxFrequency: Float = 0f
) {
    val numberOfItems: Int
        get() = areas.size

    /** A section's first page opens with regular items; status layouts only where the service is news. */
    fun isAllowedAsFirstPage(isNewsService: Boolean) = isNewsService || !forStatusItems

    fun getAreas(portrait: Boolean): List<Area> = if (portrait) areas else landscapeAreas ?: areas

    /**
     * One area: where it starts and its extent, as fractions of a portrait page. An area with
     * applyBoundsToFullPage gives its bounds for the page as it is, so they are never turned.
     */
    class Area(
        private val x: Float,
        private val y: Float,
        private val width: Float,
        private val height: Float,
        val alignmentForce: Boolean = false,
        val alignmentDefault: Boolean = false,
        val applyBoundsToFullPage: Boolean = false
    ) {
        private fun asGiven(portrait: Boolean) = portrait || applyBoundsToFullPage

        fun getX(portrait: Boolean = true): Float = if (asGiven(portrait)) x else y

        fun getY(portrait: Boolean = true): Float = if (asGiven(portrait)) y else x

        fun getWidth(portrait: Boolean = true): Float = if (asGiven(portrait)) width else height

        fun getHeight(portrait: Boolean = true): Float = if (asGiven(portrait)) height else width

        /**
         * Whether the area fills the whole page in portrait.
         */
        val fullBleedPortrait: Boolean
            get() = getWidth(true) >= 1f && getHeight(true) >= 1f

        val fullBleedLandscape: Boolean
            get() = getWidth(false) >= 1f && getHeight(false) >= 1f
    }
}
