package app.ads.video

/**
 * Whether the scaled frame exceeds the view by at most twice the scaled tolerance in both dimensions.
 */
fun isWithinTolerance(
    frameWidth: Int,
    frameHeight: Int,
    viewWidth: Int,
    viewHeight: Int,
    scaleFactor: Float,
    tolerance: Int
): Boolean {
    // Example: frame 110 wide, view 100, scale 1.0, tolerance 5 gives 10 <= 10, so within
    // tolerance. Only overflow is limited; a frame smaller than the view always passes.
    return (frameWidth * scaleFactor) - viewWidth <= tolerance * scaleFactor * 2 &&
        (frameHeight * scaleFactor) - viewHeight <= tolerance * scaleFactor * 2
}
