package flipboard.gui.board

import android.view.View

/**
 * Same forwarding as ProfileClickListener: calls the header's profile callback if one is set.
 */
internal class ProfileClickListener2(private val header: ProfileHeaderView) : View.OnClickListener {

    public override fun onClick(view: View?) {
        header.onProfileClickListener?.invoke()
    }
}
