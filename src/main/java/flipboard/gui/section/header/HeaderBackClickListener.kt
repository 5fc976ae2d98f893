/*
 * Handles a tap on the header's back control by sending its activity a back press.
 */
package flipboard.gui.section.header

import android.view.View
import flipboard.util.findActivity

internal class HeaderBackClickListener(private val header: TopicSpaceHeaderView) : View.OnClickListener {
    override fun onClick(view: View) {
        header.findActivity().onBackPressed()
    }
}
