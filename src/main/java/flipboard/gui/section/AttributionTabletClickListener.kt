/*
 * A click opens the comments of the tablet's item in its section, tagged "layout_button". The
 * tablet's context must be an Activity, or the cast throws.
 */
package flipboard.gui.section

import android.app.Activity
import android.view.View
import flipboard.util.SocialActions

internal class AttributionTabletClickListener(internal val tablet: AttributionTablet) : View.OnClickListener {
    override fun onClick(v: View?) {
        val item = tablet.item
        val section = tablet.section
        val activity = tablet.context as Activity
        SocialActions.openComments(item, section, activity, "layout_button", false)
    }
}
