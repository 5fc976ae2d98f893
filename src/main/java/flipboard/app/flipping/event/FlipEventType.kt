/*
 * The kinds of page flip step that a FlipEvent carries.
 */
package flipboard.app.flipping.event

enum class FlipEventType {
    /**
     * FlipView posts this once a released swipe passes a quarter of its size.
     */
    FLIP_STARTED
}
