package flipboard.app.flipping

/**
 * The view that flips through pages and holds them as its children, as pages see their parent.
 */
interface FlippingContainer {
    /** The index of the page shown now. */
    val currentIndex: Int
}
