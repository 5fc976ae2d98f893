/*
 * Hosts a ProfileView as the fragment's whole content. The view is created in onCreateView and
 * released in onDestroyView. Each tracked resume asks the live view to restore its state, passing
 * it the navigation source.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.board.ProfileView

class BoardFragment : PageTrackingFragment() {
    private var boardView: ProfileView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView {
        boardView = ProfileView(inflater.context)
        return this.boardView as ProfileView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        boardView = null
    }

    override fun onResumeTracked(fromBackstack: Boolean) {
        super.onResumeTracked(fromBackstack)
        boardView?.let {
            // Falls back to "simple_content_guide" when there are no arguments or no such key.
            val sourceNavFrom = getArguments()?.getString("flipboard_nav_from") ?: "simple_content_guide"

            it.restoreState(null, sourceNavFrom)
        }
    }
}
