package flipboard.app.views

/**
 * A view that hosts animated GIFs and is told when one of them is ready to play.
 */
interface GifAnimator {
    fun start()
}
