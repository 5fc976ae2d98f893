/*
 * Shows one inline Ad Manager ad inside a feed item and ties its lifecycle and ad tracking to the
 * feed. bindItem attaches the publisherAdView assigned from outside, once, with ad-height layout
 * params and vertical margins. onMeasure sizes the ad either to its own dp size or, for full-bleed
 * items, to all the space offered, and passes that size back to the ad; onLayout then centres it.
 * setActive drives the VisibilityTimer, whose callbacks log the impression and the viewed-time
 * metric, and also pauses and resumes the ad. publisherAdView must be assigned before bindItem,
 * setActive or any measure pass.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.res.R
import app.util.DisplayUtil
import app.storage.AdSessionListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.gui.BaseLayoutView
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.VisibilityTimer

/**
 * A view showing an inline Ad Manager ad
 */
class DfpMraidAdView(context: Context) : BaseLayoutView(context), SectionItem, AdSessionListener,
    VisibilityTimer.VisibilityListener {
    private lateinit var feedItem: FeedItem
    /**
     * Lets bindItem add the ad view only once; later binds return early and leave feedItem and
     * fullBleed unchanged.
     */
    private var adAdded = false
    var fromBriefing: Boolean = false
    var fullBleed = false
    lateinit var publisherAdView: AdManagerAdView
    /**
     * Last size in pixels given to the ad view; onMeasure compares against it so that setAdSizes
     * runs only when the size actually changes.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * When true, onAttachedToWindow hides the view as GONE, and it stays hidden until
     * setActive(true) makes it visible again.
     */
    var isFlipping: Boolean = false
    private val visibilityTracker = VisibilityTimer(this)
    private val layoutHelper = BaseLayoutView

    override fun getItem(): FeedItem = feedItem

    override fun getView(): DfpMraidAdView = this

    /**
     * A null item leaves the view empty and adAdded false, so a later bind can still attach the
     * ad.
     */
    override fun bindItem(section: Section?, item: FeedItem?) {
        if (adAdded) {
            return
        }
        if (item != null) {
            feedItem = item
            fullBleed = item.isMraidFullBleed()
            val eightDp = resources.getDimensionPixelSize(R.dimen.smedium)
            val adSize = DisplayUtil.dpToPx(publisherAdView.adSize.height.toFloat(), context)
            // Height is the ad's dp height converted to pixels; top and bottom margins come from
            // the smedium dimension, and the side margins keep their default values.
            val layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adSize)
            layoutParams.setMargins(layoutParams.leftMargin, eightDp, layoutParams.rightMargin, eightDp)
            publisherAdView.layoutParams = layoutParams
            addView(publisherAdView)
            adAdded = true
        }
    }

    /**
     * Returns its argument unchanged; becoming active also undoes the GONE set while flipping.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        if (active) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    /**
     * Sends the item's viewed metric with the time spent on screen; nothing is sent when the item
     * has no metric values or no viewed value. Needs feedItem to be bound first.
     */
    override fun onVisibleDuration(timeSpentMillis: Long) {
        val metricValues = feedItem.getAdMetricValues()
        if (metricValues != null) {
            metricValues.viewed?.let { metricValue ->
                FLAdManager.sendMetricWithCounts(metricValue, timeSpentMillis, null, null, fromBriefing)
            }
        }
    }

    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
        // TODO - should we do something here?
    }

    /**
     * Logs an impression through FLAdManager only when the item carries a flint ad.
     */
    override fun onVisibleStarted() {
        val flintAd = feedItem.getFlintAd()
        if (flintAd != null) {
            FLAdManager.logImpression(
                flintAd.impressionValue,
                FLAdManager.AdEvent.IMPRESSION,
                flintAd.impression_tracking_urls,
                fromBriefing,
                flintAd,
                null
            )
        }
    }

    /**
     * Always reports not visible, whatever the offset.
     */
    override fun isItemVisible(offset: Int): Boolean = false

    override fun onAttachedToWindow() {
        if (isFlipping) {
            visibility = View.GONE
        }
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val width = right - left - paddingRight
        val height = bottom - top - paddingBottom

        val innerWidth = width - paddingLeft
        val innerHeight = height - paddingTop
        // The horizontal offset adds paddingLeft just as the vertical one adds paddingTop.
        // Example: width 400, padding 0, ad 320 wide gives x = 40.
        val x = paddingLeft + (innerWidth - layoutHelper.measureWidth(publisherAdView)) / 2
        val y = paddingTop + (innerHeight - layoutHelper.measureHeight(publisherAdView)) / 2
        layoutHelper.layoutChild(publisherAdView, y, x, width, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Full bleed takes the size the parent offers; otherwise the ad's own dp size is converted
        // to pixels.
        val width = if (fullBleed) {
            MeasureSpec.getSize(widthMeasureSpec)
        } else {
            DisplayUtil.dpToPx(publisherAdView.adSize.width.toFloat(), context)
        }

        val height = if (fullBleed) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            DisplayUtil.dpToPx(publisherAdView.adSize.height.toFloat(), context)
        }
        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            // Only full-bleed ads are told the new size, converted back to dp, so the ad matches
            // the space it fills.
            if (fullBleed) {
                publisherAdView.setAdSizes(
                    AdSize(
                        DisplayUtil.pxToDp(measuredWidth, context),
                        DisplayUtil.pxToDp(measuredHeight, context)
                    )
                )
            }
        }

        // The ad is measured exactly at the stored size, whatever mode the parent used.
        publisherAdView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
        // This local shadows the field and holds this view's own height. With an unspecified
        // height, padding of 10 at top and bottom and a child measuring 100, it becomes 120;
        // otherwise the offered size is used. Width always follows the offered size.
        val measuredHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            paddingTop + layoutHelper.measureHeight(publisherAdView) + paddingBottom
        else
            MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    /**
     * Only full-bleed ads report themselves as interactive.
     */
    override fun isInteractive(): Boolean = fullBleed

    /**
     * Forwards to AdManagerAdView.destroy; the ad view is not removed from this layout here.
     */
    fun destroy() {
        publisherAdView.destroy()
    }
}
