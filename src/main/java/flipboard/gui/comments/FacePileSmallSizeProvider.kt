/*
 * Supplies, as a no-argument function, the face pile view's small avatar size in pixels, read
 * again from resources on every call.
 */
package flipboard.gui.comments

import app.R

internal class FacePileSmallSizeProvider(private val view: OverlappingFacePileView) : () -> Int {
    private val smallSize: Int get() = view.resources.getDimensionPixelSize(R.dimen.avatar_size_quote)

    override fun invoke(): Int = smallSize
}
