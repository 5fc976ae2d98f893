package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.findActivity

/**
 * A full page ad: the asset the ad holder picked for the screen size, with a play mark when the ad's item is a
 * video. A tap logs the click and opens the ad's target.
 */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SectionItem {
    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private var adHolder: FLAdManager.AdHolder? = null
    private var videoAd: Ad? = null
    private val imageView: FLMediaView by lazy { findViewById(R.id.ad_item_image) }
    private val playMark: View by lazy { findViewById(R.id.ad_item_play) }

    init {
        setOnClickListener { onAdClicked() }
    }

    /** Shows the holder's asset; a holder without an asset leaves the view empty. */
    fun bindAd(section: Section, holder: FLAdManager.AdHolder?) {
        this.section = section
        adHolder = holder
        feedItem = holder?.ad?.item ?: feedItem
        val asset = holder?.asset
        imageView.visibility = if (asset != null) View.VISIBLE else View.INVISIBLE
        if (asset == null) return
        ImageManager.createBuilder(context).load(asset.url).into(imageView)
    }

    /** The ad whose item may be a video: then the play mark shows, and a tap opens the video. */
    fun setVideoInfo(ad: Ad) {
        videoAd = ad
        playMark.visibility = if (ad.item?.isVideo() == true) View.VISIBLE else View.GONE
    }

    private fun onAdClicked() {
        val ad = adHolder?.ad ?: videoAd ?: return
        FLAdManager.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false)
        FLAdManager.handleAdClick(findActivity(), section, ad, ad.item?.sourceURL)
    }

    override fun bindItem(section: Section, item: FeedItem?) {
        this.section = section
        if (item != null) {
            feedItem = item
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        // The ad handles its own taps, so the page's item listener is not used.
    }

    override fun isInteractive(): Boolean = true

    override fun isItemVisible(position: Int): Boolean = false
}
