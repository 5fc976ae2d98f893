/*
 * Marks the button as following, then passes the click to the button's own listener.
 */
package flipboard.gui

import android.view.View

internal class FollowClickListener(
        val button: FollowButton
) : View.OnClickListener {

    override fun onClick(v: View?) {
        button.setFollowingFor(true)
        button.onClickListener?.onClick(button)
    }
}
