package flipboard.model

/**
 * Focus point of an image as fractions of its width and height.
 */
data class Focus(val x: Float, val y: Float)
