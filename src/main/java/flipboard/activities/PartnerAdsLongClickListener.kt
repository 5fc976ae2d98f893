/*
 * Long-press handler that opens partner-ads preferences from the anchor view's context and
 * consumes the press.
 */
package flipboard.activities

import android.view.View
import flipboard.preference.PartnerAdsPreferenceActivity

internal class PartnerAdsLongClickListener(private val anchorView: View) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        PartnerAdsPreferenceActivity.start(anchorView.context)
        return true
    }
}
