package app.feed.packages

import android.view.View
import flipboard.model.Ad

/**
 * Events from native ad rows: shown, clicked, and the start and end of their viewing session.
 */
interface AdEventHandler {
    fun onAdViewed(ad: Ad, adView: View)
    fun onAdDismissed(ad: Ad)
    fun onAdFeedback(ad: Ad)
    fun onAdClosed(ad: Ad)
}
