package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.AdManager2

internal class VideoFrameClickListener constructor(private val item: FeedItem) : View.OnClickListener {
    override fun onClick(view: View) {
        // Each tap on the video frame is logged as an ad click using the item's click tracking
        // values.
        AdManager2.logAdClick(
            item.clickValue,
            item.clickTrackingUrls,
            item.getFlintAd(),
            false
        )
    }
}
