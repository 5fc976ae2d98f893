/*
 * Logs an ad click for the bound item, with its click value, click tracking URLs and flint ad,
 * whenever the video frame is tapped.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FLAdManager

internal class VideoFrameClickListener constructor(private val item: FeedItem) : View.OnClickListener {
    override fun onClick(view: View) {
        FLAdManager.logAdClick(
            item.clickValue,
            item.clickTrackingUrls,
            item.getFlintAd(),
            false
        )
    }
}
