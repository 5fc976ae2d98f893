package flipboard.gui.section

import android.view.View

/**
 * Shared function object that accepts a View and ignores it.
 */
object NoOpViewConsumer : (View) -> Unit {
    override fun invoke(it: View) {

    }
}
