/*
 * Shows one HTML ad from a section feed inside an ad web view, and routes the ad's native requests
 * (open browser, dial, SMS, play video) to click logging and Android navigation. bindItem works
 * only once per view: it stores the feed item, sizes the child from the ad's dp size, registers
 * the callbacks and loads the ad script. The VisibilityTimer calls onVisibleStarted, which starts
 * an OMID session and logs the impression if it is not yet logged; detaching finishes that
 * session. onMeasure scales ads other than 1x1 down to fit and centres them, while 1x1 ads fill
 * the whole view.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import app.R
import app.ads.video.OmidWebSession
import app.util.DisplayUtil
import app.util.getThemeColor
import app.storage.AdSessionListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseLayoutView
import flipboard.gui.bindDimension
import flipboard.gui.bindViewFromView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.mraid.*
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipUtil
import flipboard.util.NavigationUtil
import flipboard.util.VisibilityTimer
import flipboard.util.findActivity
import kotlin.math.min

/**
 * An item view for displaying an MRAID ad.
 */
@SuppressLint("ViewConstructor")
class MraidAdItemView(context: Context) : BaseLayoutView(context), SectionItem, AdSessionListener, VisibilityTimer.VisibilityListener {

    /**
     * Set only by bindItem with a non-null item; getItem, onVisibleStarted and
     * onDetachedFromWindow read it, so calling them before such a bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Ad size after scaling, written by onMeasure and read by onLayout to centre the child.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    private var lightBackground = false
    /**
     * Becomes true once a script has been loaded, so the view keeps its first item for good.
     */
    private var bound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Created only after the ad loads and only for preembedded ads; while it is null, the session
     * calls below do nothing.
     */
    private var impressionTracker: OmidWebSession? = null
    /**
     * True for a 1x1 ad size; it switches onMeasure to fill mode and removes the padding.
     */
    private var tinyAd = false
    private val itemSpaceOverflow by bindDimension(R.dimen.item_space_overflow)
    private val mraidView: MraidView by bindViewFromView(R.id.mraid_view)
    /**
     * Receives setActive calls and reports visibility back through this view's VisibilityListener
     * methods.
     */
    private val activeStateHelper = VisibilityTimer(this)

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        // Sets the same overflow spacing above and below; bindItem clears it for 1x1 ads.
        setPadding(0, itemSpaceOverflow.toInt(), 0, itemSpaceOverflow.toInt())
    }

    /**
     * Given to the ad view so that FlipUtil rewrites its web user agent.
     */
    private object UserAgentFormatter : (String) -> String {
        override fun invoke(ua: String) = FlipUtil.formatFlipboardAndroidUserAgent(ua)
    }

    /**
     * Every native feature callback calls this first, so each browser, dial, SMS or video request
     * is logged as a click before it acts.
     */
    private fun logClickThrough() {
        FLAdManager.logClickWithTemplate(
                contentItem.clickValue,
                contentItem.clickTrackingUrls,
                contentItem.getFlintAd(),
                contentItem.dfpNativeCustomTemplateAd,
                "celtraTag", 
                false)
    }
    
    override fun bindItem(section: Section, item: FeedItem?) {
        // A null item leaves bound false, so a later call can still bind.
        if (bound) return

        if (item != null) {
            contentItem = item

            if (lightBackground) {
                setBackgroundColor(context.getThemeColor(R.attr.regularBackgroundColor))
            }

            val adSize = contentItem.size
            if (adSize != null) {
                // A 1x1 ad is laid out at the full size of this view.
                tinyAd = adSize.width == 1 && adSize.height == 1
                // Ad sizes are in dp and are converted to pixels here; onMeasure then reads these
                // layout params as the ad's natural size, e.g. 300x250 dp at density 2 gives about
                // 600x500 px.
                mraidView.layoutParams.also { layoutParams ->
                    layoutParams.width = DisplayUtil.dpToPx(adSize.width.toFloat(), findActivity())
                    layoutParams.height = DisplayUtil.dpToPx(adSize.height.toFloat(), findActivity())
                }
            }

            if (tinyAd) {
                setPadding(0, 0, 0, 0)
            }
            mraidView.setUserAgentFormatter(UserAgentFormatter)
            mraidView.setSupportedFeatures(setOf(
                    MraidView.MraidFeature.TEL,
                    MraidView.MraidFeature.SMS
            ))
            // Browser requests go to the ad manager together with the section and ad.
            mraidView.setMraidNativeFeatureOpenBrowser({ url -> 
                logClickThrough()
                FLAdManager.handleAdClick(findActivity(), section, contentItem.getFlintAd(), url)
            })
            mraidView.setMraidNativeFeatureCallTel({
                logClickThrough()
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(it))
                // A device without an app for the link opens nothing.
                try { findActivity().startActivity(intent) } catch (e: ActivityNotFoundException) { }
            })
            mraidView.setMraidNativeFeatureSendSms({
                logClickThrough()
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(it))
                // A device without an app for the link opens nothing.
                try { findActivity().startActivity(intent) } catch (e: ActivityNotFoundException) { }
            })
            // Builds a temporary video item whose id and source URL are both the requested URL,
            // and opens it through normal item navigation.
            mraidView.setMraidNativeFeaturePlayVideo({
                logClickThrough()
                val videoItem = FeedItem().apply {
                    id = it
                    sourceURL = it
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }
                NavigationUtil.openItem(findActivity(), videoItem, "layout")
            })
            // While the ad is expanded, back presses close the ad and are consumed instead of
            // leaving the screen; the listener is registered on expand and removed on close.
            val backPressedListener: FlipboardActivity.BackPressedListener = object : FlipboardActivity.BackPressedListener {
                override fun onBackPressed(): Boolean {
                    mraidView.closeAd()
                    return true
                }
            }
            // Creates the OMID session on the main thread for preembedded ads, then fires the
            // external load hook.
            mraidView.setMraidViewLoaded {
                if (contentItem.getFlintAd()?.opensdk_preembedded == true) {
                    FlipboardManager.instance.runFunctionOnMainThread {
                        impressionTracker = OmidWebSession.create(mraidView.webView)
                    }
                }
                onMraidViewLoaded?.invoke()
            }
            mraidView.setMraidViewExpanded {
                FLAdManager.sendMetricBasic(contentItem.metricValues?.tap_to_expand, contentItem.getFlintAd(), true, false)
                findActivity().registerOnBackPressedListener(backPressedListener)
            }
            mraidView.setMraidViewClosed {
                FLAdManager.sendMetricBasic(contentItem.metricValues?.collapse, contentItem.getFlintAd(), true, false)
                findActivity().unregisterOnBackPressedListener(backPressedListener)
            }
            val isPreembedded = contentItem.getFlintAd()?.opensdk_preembedded ?: false
            // A missing script loads as an empty string, and bound is still set afterwards.
            mraidView.loadHtml(contentItem.script ?: "", isPreembedded)
            bound = true
        }
    }

    /**
     * Passes the flag on to the visibility timer and returns it unchanged.
     */
    override fun setActive(active: Boolean) = active.also {
        activeStateHelper.setActive(active)
    }

    override fun isInteractive() = false

    override fun getItem() = contentItem

    override fun isItemVisible(offset: Int) = false

    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        // Not supported.
    }

    override fun getView() = this

    /**
     * Starts the impression tracking session when the ad becomes visible and logs the impression once.
     */
    override fun onVisibleStarted() {
        // Does nothing for items without a Flint ad; impressionLogged is only read in this file,
        // never written.
        contentItem.getFlintAd()?.also { ad ->
            impressionTracker?.startSession()
            if (!ad.impressionLogged) {
                FLAdManager.logImpression(
                        ad.impressionValue,
                        FLAdManager.AdEvent.IMPRESSION,
                        ad.impression_tracking_urls,
                        false,
                        ad,
                        this)
                impressionTracker?.recordImpression()
            }
        }
    }

    override fun onVisibleDuration(timeSpentMillis: Long) {
    }

    override fun onDetachedFromWindow() {
        // The session is finished only after an impression was logged; otherwise the tracker is
        // kept for a later reattach.
        if (contentItem.getFlintAd()?.impressionLogged == true) {
            impressionTracker?.finishSession()
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = measuredWidth
        val h = measuredHeight
        // The targets exclude only the right and bottom padding; left and top are subtracted
        // below. Example: width 1080, no padding, ad 600 px gives a left offset of (1080 - 600) /
        // 2 = 240.
        val targetWidth = r - l - paddingRight
        val targetHeight = b - t - paddingBottom

        val ml = paddingLeft + (targetWidth - paddingLeft - w) / 2
        val mt = paddingTop + (targetHeight - paddingTop - h) / 2
        BaseLayoutView.layoutChild(mraidView, mt, ml, targetWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val maxheight = MeasureSpec.getSize(heightMeasureSpec)

        if (tinyAd) {
            // Just use the width and height given.
            measuredWidth = width
            measuredHeight = maxheight
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxheight, MeasureSpec.EXACTLY)
            )
        } else {
            val availableWidth = width - paddingLeft - paddingRight
            val availableHeight = maxheight - paddingTop - paddingBottom

            // Scale the ad to fit available space
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height

            // Example: with 300x800 available and an ad of 600x500, wRatio is 0.5 and hRatio is
            // 1.6. The ad is landscape and 800 > 250, so the scale is 0.5 and the measured size is
            // 300x250. With 1000x800 available, 800 is not above 833, so the scale becomes hRatio
            // 1.6, which is then capped to 1.
            val wRatio = availableWidth / adWidth.toFloat()
            val hRatio = availableHeight / adHeight.toFloat()
            // Landscape ads scale to the width when the height still fits, others to the height
            var scale = if (adWidth > adHeight && availableHeight.toFloat() > wRatio * adHeight.toFloat()) wRatio else hRatio
            scale = min(scale, 1f)

            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (adWidth * scale).toInt()
            measuredHeight = (adHeight * scale).toInt()
            // Scaling pivots on the child's centre by default, so shifting it by half the size
            // difference (-150 px for 600 to 300) moves the shrunken content to the box's
            // top-left, where onLayout's centring expects it.
            mraidView.translationX = (measuredWidth - adWidth) / 2f
            mraidView.translationY = (measuredHeight - adHeight) / 2f
            // The child is measured at its natural size; any shrinking comes only from scaleX and
            // scaleY.
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
            )
        }
        // In both branches this view takes the full size it is given.
        setMeasuredDimension(width, maxheight)
    }

    fun setLightBackground(lightBackground: Boolean) {
        this.lightBackground = lightBackground
    }

    /**
     * Only destroys the web view; bound stays true, so a later bindItem does not load the script
     * again.
     */
    fun reloadMraid() {
        mraidView.destroyWebView()
    }
}
