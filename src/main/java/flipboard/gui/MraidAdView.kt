/*
 * Hosts an MRAID web ad inside a padded view, sizes it and reports its visibility. setAd runs once
 * per view: it wires native features such as dial, SMS, browser and video, and the expand and
 * close metrics, then loads the ad's HTML. onMeasure scales the ad's natural size down to fit, or
 * fills the whole view for 1x1 ads, and onLayout centers it. setActive drives a VisibilityTimer,
 * which calls onVisibleStarted to start the measurement session and track the impression, then
 * onVisibleDuration to send the view metric and end the session. adManager and a successful setAd
 * must be in place before visibility callbacks arrive.
 */
package flipboard.gui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import app.ads.video.OmidWebSession
import app.res.R
import app.util.DisplayUtil
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.NavigationUtil
import flipboard.util.VisibilityTimer
import flipboard.util.activity
import flipboard.util.formatFlipboardAndroidUserAgent
import kotlin.math.min

/**
 * maxHeight, when given, caps the measured height, except for 1x1 fixed-size ads.
 */
class MraidAdView(context: Context, private val maxHeight: Int?) : BaseLayoutView(context), app.storage.AdSessionListener, VisibilityTimer.VisibilityListener {
    private val mraidView: MraidView by bindView(R.id.mraid_ad)

    /**
     * Set only after a successful load, which makes setAd take effect once.
     */
    private var adLoaded = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Read by every visibility, click and ad callback, so it must be set through setAd before any
     * of them run.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Scaled content size worked out in onMeasure and used by onLayout to center the ad.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    lateinit var adManager: AdManager
    private val visibilityHelper = VisibilityTimer(this)
    /**
     * Created after load only for pre-embedded ads, started when the ad becomes visible, then
     * finished and cleared after the visible duration.
     */
    private var webViewHandle: OmidWebSession? = null
    /**
     * True only when the item's size is exactly 1x1.
     */
    private var isFixedSize = false

    init {
        inflate(context, R.layout.mraid_ad_view, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.content_drawer_horizontal_padding)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.group_vertical_padding)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

    }

    /**
     * Forwards the flag to the timer and returns it unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityHelper.setActive(active)
        return active
    }

    override fun onVisibleStarted() {
        webViewHandle?.startSession()
        contentItem.getFlintAd()?.let { ad ->
            adManager.trackImpression(ad, ad.impression_tracking_urls, FLAdManager.AdEvent.IMPRESSION, webViewHandle, this)
        }
    }

    /**
     * Once this runs the handle is null, so a later onVisibleStarted only tracks the impression.
     */
    override fun onVisibleDuration(millis: Long) {
        contentItem.getAdMetricValues()?.viewed?.let { viewUrl ->
            FLAdManager.sendMetricWithCounts(viewUrl, millis, null, null, true)
        }
        webViewHandle?.finishSession()
        webViewHandle = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced by AT_MOST maxHeight, which lets the ad shrink
        // below the cap.
        val actualHeightMeasureSpec =  if (maxHeight != null && !isFixedSize) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }

        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        var measuredHeight = MeasureSpec.getSize(actualHeightMeasureSpec)
        val heightMeasureMode = MeasureSpec.getMode(actualHeightMeasureSpec)

        // Fixed-size ads take the whole measured size exactly; setAd has already cleared their
        // padding.
        if (isFixedSize) {
            contentWidth = measuredWidth
            contentHeight = measuredHeight
            mraidView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY))
        } else {
            // Scale content to fill content
            val availableWidth = measuredWidth - paddingLeft - paddingRight
            val availableHeight = measuredHeight - paddingTop - paddingBottom
            val mraidViewWidth = mraidView.layoutParams.width
            val mraidViewHeight = mraidView.layoutParams.height
            // Example: natural 600x500 px with 1000x400 available under a bounded spec gives a
            // width scale of 1.667. Since 400 < 500*1.667, the height scale 400/500 = 0.8 is used,
            // giving content of 480x400.
            val maxScaleForWidth = availableWidth.toFloat() / mraidViewWidth
            // && binds tighter than ||, so width scaling is chosen either when the height is
            // unconstrained, or when the ad is wider than tall and the width-scaled height still
            // fits.
            val maxScaleForHeight = if (heightMeasureMode == MeasureSpec.UNSPECIFIED || mraidViewWidth > mraidViewHeight && availableHeight.toFloat() > mraidViewHeight * maxScaleForWidth) {
                // Landscape-ish views always scale by width to prevent cropping.
                maxScaleForWidth
            } else {
                availableHeight.toFloat() / mraidViewHeight
            }
            // Capped at 1, so small ads keep their natural size and are never enlarged.
            val scale = min(maxScaleForHeight, 1.0f) // never scale beyond the natural size
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            contentWidth = (mraidViewWidth * scale).toInt()
            contentHeight = (mraidViewHeight * scale).toInt()
            // Scaling pivots on the view's center by default, so the scaled content starts at half
            // the lost size. In the example, (480-600)/2 = -60 and (400-500)/2 = -50 move it back
            // to the layout origin.
            mraidView.translationX = (contentWidth - mraidViewWidth) / 2f
            mraidView.translationY = ((contentHeight - mraidViewHeight) / 2f)

            // The web view is measured at its unscaled size; scaleX and scaleY only change how it
            // is drawn.
            mraidView.measure(MeasureSpec.makeMeasureSpec(mraidViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mraidViewHeight, MeasureSpec.EXACTLY))
            // Height becomes the padding plus the scaled height, while the width keeps the full
            // spec width.
            measuredHeight = paddingTop + contentHeight + paddingBottom
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddedLeft = paddingLeft
        val paddedTop = paddingTop
        val paddedBottom = bottom - top - paddingBottom
        val paddedRight = right - left - paddingRight
        // Splits the spare space evenly on both sides, so the scaled content is centered within
        // the padding.
        val layoutLeft = paddedLeft + (paddedRight - paddedLeft - contentWidth) / 2
        val layoutTop = paddedTop + (paddedBottom - paddedTop - contentHeight) / 2
        BaseLayoutView.layoutInGravity(mraidView, layoutTop, layoutLeft, paddedRight, Gravity.START)
    }

    fun setAd(item: FeedItem?) {
        if (adLoaded) {
            return
        }

        // A null item returns before adLoaded is set, so a later call can still load an ad.
        item?.let { contentItem = it } ?: run { return }

        // The size is treated as dp and converted to pixels for the web view's natural size.
        // Without a size, the existing layout params stay.
        contentItem.size?.let { size ->
            isFixedSize = size.width == 1 && size.height == 1
            mraidView.layoutParams.let { layoutParams ->
                layoutParams.width =  DisplayUtil.dpToPx(size.width, activity)
                layoutParams.height = DisplayUtil.dpToPx(size.height, activity)
            }
        }

        if (isFixedSize) { // no padding for 1x1 ads
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only dialing and SMS are declared as supported native features.
        mraidView.supportedFeatures = listOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS)
        // Each native feature below records the click before acting on the URL.
        mraidView.mraidNativeFeatureOpenBrowser = { url: String ->
            trackClick()
            FLAdManager.handleAdClick(activity, null, contentItem.getFlintAd(), url)
        }
        mraidView.mraidNativeFeatureCallTel = { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            // A device without an app for the link opens nothing.
            try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
        }
        mraidView.mraidNativeFeatureSendSms = { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            // A device without an app for the link opens nothing.
            try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
        }
        // Builds a throwaway video item that uses the URL as both id and source, then opens it.
        mraidView.mraidNativeFeaturePlayVideo = { url: String ->
            trackClick()
            val feedItem = FeedItem()
            feedItem.id = url
            feedItem.sourceURL = url
            feedItem.type = "video"
            feedItem.dateCreated = System.currentTimeMillis()
            NavigationUtil.openItem(activity, feedItem, "layout")
        }
        // Registered on expand and unregistered on close, so the back key closes an expanded ad
        // and is consumed.
        val backPressedListener = object : FlipboardActivity.BackPressedListener {
            override fun onBackPressed(): Boolean {
                mraidView.closeAd()
                return true
            }
        }
        // The measurement session is created on the main thread, and only when the ad is flagged
        // pre-embedded.
        mraidView.mraidViewLoaded = {
            // Creating Web View Handle.
            contentItem.getFlintAd()?.opensdk_preembedded?.let {
                if (it) {
                    FlipboardManager.instance.runFunctionOnMainThread {
                        webViewHandle = OmidWebSession.create(mraidView.webView)
                    }
                }
            }

            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            FLAdManager.sendMetricBasic(contentItem.metricValues?.tap_to_expand, contentItem.getFlintAd(), true, true)
            activity.registerOnBackPressedListener(backPressedListener)
        }
        mraidView.mraidViewClosed = {
            FLAdManager.sendMetricBasic(contentItem.metricValues?.collapse, contentItem.getFlintAd(), true, true)
            activity.unregisterOnBackPressedListener(backPressedListener)
        }

        // Defaults to false without a flint ad; a missing script loads as empty HTML.
        val isPreembedded: Boolean = contentItem.getFlintAd()?.opensdk_preembedded ?: false
        mraidView.loadHtml(contentItem.script ?: "", isPreembedded)
        adLoaded = true
    }

    fun release() {
        mraidView.destroyWebView()
    }

    /**
     * Logs the click with the item's click values under the "celtraTag" template name.
     */
    private fun trackClick() {
        FLAdManager.logClickWithTemplate(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.getFlintAd(), contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }
}
