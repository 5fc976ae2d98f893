package flipboard.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import app.R
import app.ads.video.OmidManager
import app.storage.AdSessionListener
import app.util.DisplayUtil

/**
 * Custom view created for creating mraid views.
 * It manages state, triggers js events
 * and handles basic behaviour transitions between different states.
 */
class MraidView
/**
 * Public default constructor
 */
(// Constructor
        context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), AdSessionListener {

    /**
     * Gets supported features.
     *
     * @return the supported features
     */
    /**
     * Sets supported features.
     *
     * @param supportedFeatures the supported features
     */
    var supportedFeatures: List<MraidFeature> = emptyList()

    /**
     * Gets web view.
     *
     * @return the web view
     */
    val webView: WebView

    // Displays
    private val displayMetrics: DisplayMetrics

    /**
     * Default action for handling events other than the callbacks set from outside.
     */
    // Actions
    private val defaultAction: () -> Unit = {}

    private val defaultStringAction: (String) -> Unit = {}

    internal var previousState: ViewState? = null
    internal var currentState: ViewState = ViewState.DEFAULT
    internal var currentPosition = Rect()
    internal var defaultPosition = Rect()
    internal var screenSize = ViewSize()
    private var adContainer: RelativeLayout
    private var closeButton: ImageView

    /**
     * Gets mraid view loaded.
     *
     * @return the mraid view loaded
     */
    /**
     * Sets mraid view loaded.
     *
     * @param mraidViewLoaded the mraid view loaded
     */
    var mraidViewLoaded: () -> Unit = defaultAction

    /**
     * Gets mraid view expanded.
     *
     * @return the mraid view expanded
     */
    /**
     * Sets mraid view expanded.
     *
     * @param mraidViewExpanded the mraid view expanded
     */
    var mraidViewExpanded: () -> Unit = defaultAction

    /**
     * Gets mraid view closed.
     *
     * @return the mraid view closed
     */
    /**
     * Sets mraid view closed.
     *
     * @param mraidViewClosed the mraid view closed
     */
    var mraidViewClosed: () -> Unit = defaultAction

    /**
     * Gets mraid native feature send sms.
     *
     * @return the mraid native feature send sms
     */
    /**
     * Sets mraid native feature send sms.
     *
     * @param mraidNativeFeatureSendSms the mraid native feature send sms
     */
    var mraidNativeFeatureSendSms: (String) -> Unit = defaultStringAction

    /**
     * Gets mraid native feature call tel.
     *
     * @return the mraid native feature call tel
     */
    /**
     * Sets mraid native feature call tel.
     *
     * @param mraidNativeFeatureCallTel the mraid native feature call tel
     */
    var mraidNativeFeatureCallTel: (String) -> Unit = defaultStringAction

    /**
     * Gets mraid native feature open browser.
     *
     * @return the mraid native feature open browser
     */
    /**
     * Sets mraid native feature open browser.
     *
     * @param mraidNativeFeatureOpenBrowser the mraid native feature open browser
     */
    var mraidNativeFeatureOpenBrowser: (String) -> Unit = defaultStringAction

    /**
     * Gets mraid native feature play video.
     *
     * @return the mraid native feature play video
     */
    /**
     * Sets mraid native feature play video.
     *
     * @param mraidNativeFeaturePlayVideo the mraid native feature play video
     */
    var mraidNativeFeaturePlayVideo: (String) -> Unit = defaultStringAction

    private val jsBridge: JsBridge = JsBridge()
    private var pageLoaded: Boolean = false
    private var customClose: Boolean = false

    private val eventDispatcher: MraidEventDispatcher = MraidEventDispatcher(this)

    // The web view is created and attached before the display metrics are read, so it is the first
    // child of this layout.
    init {

        // Initializing webView
        val webView = createWebView()
        addView(webView)
        this.webView = webView

        // Get display metrics
        this.displayMetrics = DisplayMetrics()
        // The context must be an Activity; any other context throws a ClassCastException here and
        // in expand().
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        this.adContainer = RelativeLayout(context)

        // Creating and initializing ImageView
        // containing application close button
        // If mraid does not implement its own close button
        // it is added to the expanded ad container
        this.closeButton = ImageView(context)
        this.closeButton.setImageResource(R.drawable.mraid_close_button)
    }

    // Resumes or pauses the web view with activity and tells the ad whether it is viewable; the
    // flag is returned unchanged.
    override fun setActive(isActive: Boolean): Boolean {
        if (isActive) {
            webView.onResume()
            eventDispatcher.fireViewableChangeEvent(true)
        } else {
            webView.onPause()
            eventDispatcher.fireViewableChangeEvent(false)
        }

        return isActive
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The default position is captured only while loading, so later layouts (for example while
        // expanded) never overwrite the on-screen rectangle that closing goes back to.
        if (currentState == ViewState.LOADING) {
            updateScreenSize()
            defaultPosition = getScreenRect(this)
        }
    }

    /**
     * Sets user agent formatter.
     *
     * @param formatter the user agent formatter
     */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        // The formatter receives the web view's current user agent and its result replaces it, so
        // calling this twice applies both formatters.
        webView.settings.userAgentString = formatter.invoke(webView.settings.userAgentString)
    }

    /**
     * Close js bridge.
     */
    fun closeAd() {
        // Runs the same close sequence the ad triggers from JavaScript, including the fade-out and
        // the closed callback.
        jsBridge.close()
    }

    /**
     * Destroy wv.
     */
    fun destroyWebView() {
        webView.destroy()
    }

    /**
     * Load mraid html Network data.
     *
     * @param data mraid data
     */
    fun loadHtml(data: String, isOmidEnabled: Boolean) {
        // Every time new data comes, webview resets its state
        resetWebView()

        // Load mraid data
        if (!TextUtils.isEmpty(data)) {
            // With OMID enabled the measurement script is injected into the already built MRAID
            // page rather than into the raw ad data.
            val mraidHtml: String
            if (isOmidEnabled) {
                val htmlScript = MraidHtmlBuilder.build(data, context)
                mraidHtml = OmidManager.injectScript(context, htmlScript)
            } else {
                mraidHtml = MraidHtmlBuilder.build(data, context)
            }

            // A null base URL gives the page no origin of its own; relative links in the ad markup
            // do not resolve against a server.
            webView.loadDataWithBaseURL(null, mraidHtml, "text/html", "UTF-8", null)
        }
    }

    /**
     * Updates screen size.
     */
    private fun updateScreenSize() {
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // Set window properties
        if (screenWidth != screenSize.getWidth() || screenHeight != screenSize.getHeight()) {
            screenSize = ViewSize(screenWidth, screenHeight)
        }
    }

    /**
     * Gets screen rect.
     *
     * @param view the view
     * @return the screen rect
     */
    private fun getScreenRect(view: View): Rect {
        val width = view.width
        val height = view.height
        val location = IntArray(2)
        // Screen coordinates rather than parent-relative ones, so the ad gets the same frame of
        // reference in both inline and expanded layouts.
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        return Rect(x, y, x + width, y + height)
    }

    /**
     * This method creates webView which going to be display ad content
     * Initializes behaviour js interfaces etc.
     *
     * @return new instance of webView
     */
    private fun createWebView(): WebView {
        val webView = object : WebView(context) {

            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)

                when (currentState) {
                    // Initial state is synced only once both the page has signalled it loaded and
                    // the web view has been laid out; onPageLoaded covers the case where layout
                    // came first.
                    ViewState.LOADING -> if (pageLoaded) {
                        resetAndSyncState()
                    }
                    ViewState.EXPANDED -> {
                        currentPosition = getScreenRect(this)
                        eventDispatcher.updateCurrentPosition()
                        // fireStateChangeEvent returns true only on a real transition, so the
                        // expanded callback runs once per expand even though layout may repeat.
                        if (eventDispatcher.fireStateChangeEvent()) {
                            mraidViewExpanded()
                        }
                    }
                    ViewState.DEFAULT -> {
                        // A copy is taken so later changes to currentPosition cannot alter the
                        // stored default rectangle.
                        currentPosition = Rect(defaultPosition)

                        eventDispatcher.updateCurrentPosition()
                        eventDispatcher.fireStateChangeEvent()
                    }
                    else -> {
                    }
                }
            }

            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)

                // This checks the window visibility passed in.
                if (visibility == VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }
        }

        // Creating new webView from message data
        webView.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        webView.setScrollContainer(false)
        webView.setVerticalScrollBarEnabled(false)
        webView.setHorizontalScrollBarEnabled(false)
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.setFocusableInTouchMode(true)

        // The page reaches the bridge methods through this JavaScript object name.
        webView.addJavascriptInterface(jsBridge, "FlipboardMRAIDBridge")

        webView.settings.javaScriptEnabled = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every navigation inside the web view is handed to the open-browser callback and
                // cancelled, so the ad page itself is never replaced by a clicked link.
                mraidNativeFeatureOpenBrowser.invoke(url)
                return true
            }
        })
        return webView
    }

    /**
     * Resets web view.
     */
    private fun resetWebView() {
        // Loading a blank page clears the previous ad before new markup arrives; the state returns
        // to LOADING so onLayout records the default position again.
        webView.loadUrl("about:blank")
        currentState = ViewState.LOADING
    }

    /**
     * Resets and syncs state.
     */
    private fun resetAndSyncState() {
        // Each time triggering reset call we have to sync that
        DisplayUtil.runOnMainThread(Runnable {
            // The order matters: the state must be DEFAULT before the state change event, and the
            // ready event is sent after placement type and features so the ad sees them when it
            // starts.
            currentState = ViewState.DEFAULT
            eventDispatcher.setLogLevel()
            eventDispatcher.setPlacementType()
            eventDispatcher.setSupportedFeatures()
            eventDispatcher.fireStateChangeEvent()
            eventDispatcher.fireReadyEvent()
            eventDispatcher.setScreenSize()
            eventDispatcher.updateCurrentPosition()
            eventDispatcher.updateDefaultPosition()
        })
    }

    /**
     * The enum View state.
     */
    enum class ViewState private constructor(private val value: String) {

        /**
         * Default view state.
         */
        DEFAULT("default"),
        /**
         * Loading view state.
         */
        LOADING("loading"),
        /**
         * Expanded view state.
         */
        EXPANDED("expanded"),
        /**
         * Resized view state.
         */
        RESIZED("resized"),
        /**
         * Hidden view state.
         */
        HIDDEN("hidden");

        /*
        Gets enumeration value.

        @return the value
         */
        fun getValue(): String {
            return value
        }
    }

    /**
     * Enumeration for Mraid placement types
     */
    enum class PlacementType private constructor(private val value: String) {

        /**
         * Inline placement type
         */
        INLINE("inline"),

        /**
         * Interstitial placement type
         *
         * Note: Currently unused.
         */
        INTERSTITIAL("interstitial");

        /*
         * Gets enumeration value.
         *
         * @return the value
         */
        fun getValue(): String {
            return value
        }
    }

    /**
     * Enumeration of supported additional features for Mraid.
     */
    enum class MraidFeature private constructor(private val value: String) {

        /**
         * Sms custom action support. Can open sms application
         */
        SMS("sms"),

        /**
         * Tel - phone call support. Can initiate phone call.
         */
        TEL("tel"),

        /**
         * playVideo custom action support.
         */
        INLINE_VIDEO("inlineVideo"),

        /**
         * Calendar feature.
         */
        CALENDAR("calendar"),

        /**
         * Store picture feature.
         */
        STORE_PICTURE("storePicture");

        /*
         * Get supported action name
         * @return the value
         */
        fun getValue(): String {
            return value
        }
    }

    /**
     * View size
     * Class creating for view sizing
     */
    internal class ViewSize(private val width: Int = 0, private val height: Int = 0) {

        /**
         * Gets height.
         *
         * @return the height
         */
        fun getHeight(): Int {
            return height
        }

        /**
         * Gets width.
         *
         * @return the width
         */
        fun getWidth(): Int {
            return width
        }
    }

    /**
     * JavaScript bridge handling mraid calls from the ad content.
     */
    private inner class JsBridge {

        /**
         * Add close button listen from java script framework.
         */
        @JavascriptInterface
        fun close() {
            DisplayUtil.runOnMainThread(Runnable {
                if (adContainer.parent == null) {
                    return@Runnable
                }
                // Close button click should put view state to default
                if (currentState == ViewState.EXPANDED || currentState == ViewState.RESIZED) {
                    currentState = ViewState.DEFAULT
                }
                // To perform screenshot based close close button
                // Need to remove all child views from root for further clicks
                this@MraidView.removeAllViews()

                // Creating image from current webView state
                val screenshot = Bitmap.createBitmap(adContainer.width, adContainer.height, Bitmap.Config.RGB_565)
                val canvas = Canvas(screenshot)
                adContainer.draw(canvas)

                // Finally removing ad views and applying animation caused by button click
                adContainer.removeAllViews()

                // Showing the screenshot while the webView goes back to this view
                adContainer.addView(ImageView(context).apply { setImageBitmap(screenshot) })
                // The web view must first leave adContainer, since a view can have only one
                // parent.
                this@MraidView.addView(webView)

                // Perform fade out
                val fadeOut = AnimationUtils.loadAnimation(context, R.anim.mraid_fade_out)
                fadeOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        adContainer.removeAllViews()
                        (adContainer.parent as ViewGroup).removeView(adContainer)
                        mraidViewClosed.invoke()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })

                adContainer.startAnimation(fadeOut)
            })
        }

        /**
         * Expands webView to its maximum size. (to the screen size)
         */
        @JavascriptInterface
        fun expand() {
            // We should do not expand if only it is in DEFAULT state
            if (currentState == ViewState.DEFAULT) {
                currentState = ViewState.EXPANDED

                DisplayUtil.runOnMainThread(Runnable {
                    // To perform expand animation 1 - create screenshot
                    // 2. Remove webView from its parent
                    // 3. Add ad container to first hierarchy level
                    // 4. Place new created screen shot ImageView view inside parent layer
                    // 5. Add and expand ad View

                    // Creating image from current webView state
                    val screenshot = Bitmap
                            .createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
                    val canvas = Canvas(screenshot)
                    webView.draw(canvas)

                    // Performing expanding fade in animation
                    // This block creates root parent view
                    this@MraidView.addView(ImageView(context).apply { setImageBitmap(screenshot) })
                    this@MraidView.removeView(webView)

                    adContainer.removeAllViews()

                    // Creating new animation instance
                    val expand = AnimationUtils.loadAnimation(context, R.anim.mraid_fade_in)
                    adContainer.setAnimation(expand)
                    adContainer.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
                    adContainer.addView(webView)

                    // If mraid does not use a custom close, put close button from Application
                    if (!customClose) {
                        attachCloseButton(adContainer)
                    }
                    // Adding View to First level hierchary
                    val activity = context as Activity
                    activity.addContentView(adContainer, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
                })
            }
        }

        /**
         * Attach close button.
         *
         * @param parent the parent
         */
        private fun attachCloseButton(parent: ViewGroup) {
            // Creating its layout params and manually aligning on TOP RIGHT
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            val margin = resources.getDimensionPixelSize(R.dimen.mraid_close_margin)

            layoutParams.setMargins(margin, margin, margin, margin)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

            closeButton.layoutParams = layoutParams
            // The native button runs the same close path as the ad's own close call.
            closeButton.setOnClickListener { close() }
            parent.addView(closeButton)
        }

        /**
         * This event listener called from js after it finishes loading and initialization
         */
        @JavascriptInterface
        fun onPageLoaded() {
            DisplayUtil.runOnMainThread(Runnable {
                pageLoaded = true
                mraidViewLoaded.invoke()
                // There is small chance that view's onLayout is called before js native callback
                // This case we had to initialize mraidView initial state right away
                if (isLaidOut) {
                    resetAndSyncState()
                }
            })
        }

        /**
         * This event listener called while clicking on mraidClick elements
         *
         * @param url the url
         */
        @JavascriptInterface
        fun open(url: String) {
            // sms: and tel:  url prefixes are not supposed to be opened inside webView
            // If that happens user interaction listener should be activated
            if (url.startsWith("sms:")) {
                mraidNativeFeatureSendSms.invoke(url)
            } else if (url.startsWith("tel:")) {
                mraidNativeFeatureCallTel.invoke(url)
            } else {
                mraidNativeFeatureOpenBrowser.invoke(url)
            }
        }

        /**
         * This event listener called while playing video ads.
         *
         * @param url the url
         */
        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo.invoke(url)
        }

        /**
         * This event changes close button visibility
         *
         * @param isCustomClose the use custom close
         */
        @JavascriptInterface
        fun useCustomClose(isCustomClose: Boolean) {
            customClose = isCustomClose
        }
    }
}

/** The setter forms of the view's callbacks and features, as the item views call them. */
fun MraidView.setSupportedFeatures(features: Set<MraidView.MraidFeature>) { supportedFeatures = features.toList() }
fun MraidView.setMraidNativeFeatureOpenBrowser(action: (String) -> Unit) { mraidNativeFeatureOpenBrowser = action }
fun MraidView.setMraidNativeFeatureCallTel(action: (String) -> Unit) { mraidNativeFeatureCallTel = action }
fun MraidView.setMraidNativeFeatureSendSms(action: (String) -> Unit) { mraidNativeFeatureSendSms = action }
fun MraidView.setMraidNativeFeaturePlayVideo(action: (String) -> Unit) { mraidNativeFeaturePlayVideo = action }
fun MraidView.setMraidViewLoaded(action: () -> Unit) { mraidViewLoaded = action }
fun MraidView.setMraidViewExpanded(action: () -> Unit) { mraidViewExpanded = action }
fun MraidView.setMraidViewClosed(action: () -> Unit) { mraidViewClosed = action }
