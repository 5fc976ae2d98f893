package flipboard.app.flipping.event

/**
 * One step of a page flip.
 */
class FlipEvent(val type: FlipEventType)
