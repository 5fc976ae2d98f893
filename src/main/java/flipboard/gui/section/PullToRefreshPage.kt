/*
 * Shows the pull-to-refresh header, an arrow and a label. Setting willRefresh switches between the
 * two states: the arrow turns 180 degrees over 300 ms, and the label changes to one of two string
 * ids that callers may replace.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import app.AppResources

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private val arrowView: View by bindView(AppResources.IdRes.pull_to_refresh_arrow)
    val textView: FLTextView by bindView(AppResources.IdRes.pull_to_refresh_text)
    /**
     * Callers can swap these ids; a new id shows only at the next change of willRefresh.
     */
    var stateNotOverFlipTextId = AppResources.StringRes.pull_to_refresh_not_over_flip
    var stateOverFlipTextId = AppResources.StringRes.pull_to_refresh_over_flip

    var willRefresh = false
        set(willRefresh) {
            // Acts only on a real change, so repeated sets never over-rotate the arrow; since
            // rotationBy is relative, alternating +180 and -180 returns the arrow to where it
            // started.
            if (willRefresh != field) {
                field = willRefresh
                if (field) {
                    arrowView.animate().rotationBy(180f).setDuration(300).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180f).setDuration(300).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }

}
