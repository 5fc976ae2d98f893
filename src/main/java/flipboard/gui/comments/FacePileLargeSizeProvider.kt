/*
 * Supplies, as a no-argument function, the face pile view's large avatar size in pixels, read
 * again from resources on every call.
 */
package flipboard.gui.comments

import app.R

internal class FacePileLargeSizeProvider(private val view: OverlappingFacePileView) : () -> Int {
    private val largeSize: Int get() = view.resources.getDimensionPixelSize(R.dimen.avatar_size_comment_overflow)

    override fun invoke(): Int = largeSize
}
