/*
 * Forwards a click to the header's optional followers callback, and does nothing when that
 * callback is null.
 */
package flipboard.gui.board

import android.view.View

internal class FollowersClickListener(private val header: ProfileHeaderView) : View.OnClickListener {

    override fun onClick(view: View?) {
        header.onFollowersClickListener?.invoke()
    }

}
