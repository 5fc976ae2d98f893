package app.feed.packages

import android.view.View
import flipboard.model.Ad

/**
 * Events from native ad rows: shown, clicked, and the start and end of their viewing session.
 */
interface AdEventHandler {
    fun onAdViewed(ad: Ad, adView: View)
    fun onAdClicked(ad: Ad)
    fun onAdSessionBegun(ad: Ad)
    fun onAdSessionEnded(ad: Ad)
}
