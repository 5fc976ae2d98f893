package flipboard.model

import app.store.JsonModel

/**
 * Layout hints for one item: its size and style, numbering, multi-page span, gallery and overlays.
 */
class CustomizationsRenderHints : JsonModel() {
    enum class Size { Small, Medium, Large }

    var size: Size? = null
    var style: String? = null
    var numbered: Boolean = false
    var multipageSpan: Int? = null
    var prefersNeutralBackgroundColor: Boolean = false
    var galleryId: String? = null
    var galleryTitle: String? = null
    var galleryLayout: List<GalleryCustomizations>? = null
    var galleryLayoutBoxIndex: Int = 0
    var overlays: List<OverlayCustomizations>? = null
    /** Whether a video of the item may start playing on its own, muted. */
    var autoplayWithoutSound: Boolean = true
}
