/*
 * Passes a click to the header's profile callback if one is set, and otherwise does nothing.
 */
package flipboard.gui.board

import android.view.View

internal class ProfileClickListener(private val header: ProfileHeaderView) : View.OnClickListener {

    override fun onClick(view: View?) {
        header.onProfileClickListener?.invoke()
    }
}
