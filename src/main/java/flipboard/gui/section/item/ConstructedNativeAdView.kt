/*
 * Builds a native ad card from a feed item whose referenced content carries a Facebook native ad,
 * a DFP unified or custom-format ad, or neither, and can wrap itself in a DFP NativeAdView or act
 * as a collapsing floater. setItem fills the text, media, logo and ad-choices views and decides
 * which media view is visible. onMeasure sizes the media from its aspect ratio and fits the
 * excerpt into the height that remains, and onLayout places the children and precomputes the
 * offsets and scales that applyCollapse uses. setItem must run before the view is attached,
 * wrapped by createNativeAdView or made visible, because those paths read adItem, contentItem or
 * the visibility it sets. A VisibilityTimer drives video pause and resume and the viewed metric,
 * and the object returned by asFloater feeds collapse progress and dismissal back into this view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core.R
import app.storage.AdSessionListener
import app.util.getDrawableCompat
import app.util.getColorCompat
import app.util.inverseLerp
import app.util.lerp
import app.util.setTextAndVisibility
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.scaleType
import flipboard.gui.FloaterView
import flipboard.gui.OnIndexChangedListener
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.service.ConfigLoader
import flipboard.util.ImageManager
import flipboard.util.VisibilityTimer
import flipboard.util.findActivity
import kotlin.math.roundToInt

/**
 * Native ad card built from a Facebook, DFP or Flint ad item, which can also collapse into a floater.
 */
class ConstructedNativeAdView(
    context: Context,
    layoutResId: Int,
    private val sponsoredSlugOnTop: Boolean,
    private val maxHeight: Int?
) : BaseLayoutView(context), AdSessionListener, VisibilityTimer.VisibilityListener {

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this inflation
     * has to come before the findViewById fields below; placed after them, those lookups would run
     * before any children exist.
     */
    init {
        View.inflate(context, layoutResId, this)
        setBackgroundColor(context.getColorCompat(R.color.standard_background))
    }

    /**
     * The child fields are declared non-null, so the inflated layout must contain every one of
     * these ids or construction fails on the missing one.
     */
    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)
    private val callToActionView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)
    private val imageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)
    private val excerptView: TextView = findViewById(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)
    private val facebookMediaView: MediaView = findViewById(R.id.constructed_native_ad_facebook_mediaview)
    private val dfpWrapperView: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: com.google.android.gms.ads.nativead.MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)
    private val adChoicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogoView: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)
    private val playButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)
    private val muteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)
    /**
     * The dismiss button starts invisible and fully transparent and only appears through
     * applyCollapse's final fade range. A tap reports the Flint ad's position to the floater
     * dismiss listener, and does nothing when the item has no Flint ad or no listener has been
     * set.
     */
    private val dismissButton: View = findViewById<View>(R.id.constructed_native_ad_dismiss_button).apply {
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener {
            adItem.getFlintAd()?.let { floaterDismissListener?.onIndexChanged(it.position)}
        }
    }
    private val backgroundView = findViewById<View>(R.id.constructed_native_ad_background)
    /**
     * Ad-choices icon built in code rather than inflated; only the non-Facebook, non-DFP branch of
     * setItem adds it to adChoicesContainer. Its ChoicesClickListener opens the content's
     * ad-choices click URL.
     */
    private val adChoicesView: ImageView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.icon_width),
                resources.getDimensionPixelSize(R.dimen.icon_height)
        )
        setOnClickListener(ChoicesClickListener(this, this@ConstructedNativeAdView))
    }

    /**
     * Floor applied by getImageOrVideoAspectRatio; 0 means no floor. setItem raises it to 1 for
     * custom-template image ads with a max height, so the media is never measured taller than it
     * is wide.
     */
    private var minAspectRatio = 0f
    /**
     * Set when a DFP unified ad has video content; selects the 1.77 fallback ratio instead of 1.91
     * when no ratio is known.
     */
    private var hasVideo = false

    /**
     * Wrapper made by createNativeAdView; asFloater uses it as the floater's root view when it
     * exists.
     */
    private var adView: NativeAdView? = null

    /**
     * Kept in step with the player by the video lifecycle callbacks. The play button uses it to
     * choose between pause and play, and onVisibleDuration uses it to decide whether to resume on
     * the next visible session.
     */
    private var videoPlaying = false

    /**
     * Listener to notify when the floater should be dismissed.
     */
    private var floaterDismissListener: OnIndexChangedListener? = null

    /**
     * Height in pixels where the collapsed floater stops: the final measured height minus half of
     * the media wrapper's measured height. Set at the end of onMeasure and read by onLayout and by
     * the floater.
     */
    private var collapseDistance = 0
    /**
     * Last progress applied. It starts at 0, so a first applyCollapse(0f) returns at once and the
     * views keep their inflated state.
     */
    private var lastCollapsePercent = 0f
    /**
     * This field and the ones down to buttonTranslationY hold end-state offsets and scales that
     * onLayout derives from the laid-out child positions and applyCollapse multiplies by progress
     * or switches in. They hold their defaults until the first layout pass.
     */
    private var imageTranslationY = 0f
    private var textTranslationY = 0f
    /**
     * Unlike the offsets, applyCollapse applies this scale at every progress value, not only when
     * collapsed.
     */
    private var callToActionScale = 1f
    private var promotedTranslationX = 0f
    private var promotedTranslationY = 0f
    private var promotedScale = 1f
    private var buttonTranslationY = 0f

    /** Spacing used when positioning the collapsed views. */
    private val contentPadding: Int = resources.getDimensionPixelSize(R.dimen.grid_module_padding)

    /**
     * adItem is set by setItem, while contentItem is set only when that item's refersTo is
     * non-null. Any method that reads either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    /**
     * Whether the view is registered for interaction with the Facebook ad.
     */
    private var registeredWithFacebook = false

    /**
     * Receives the new active state each time setActive runs.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    /**
     * Called last in onVisibleStarted, and onSessionEnded is called last in onVisibleDuration.
     */
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}
    /**
     * The timer reports back through onVisibleStarted and onVisibleDuration; setActive forwards
     * active changes to it.
     */
    private val visibilityTracker = VisibilityTimer(this)
    /**
     * Starts true, so the first onVisibleStarted plays DFP video when video is enabled.
     * onVisibleStarted then clears it, and onVisibleDuration sets it again only when the video was
     * playing at the end of the session.
     */
    var shouldResumeVideo = true
    /**
     * Factory.create overwrites this default with its own videoEnabled argument, which defaults to
     * false.
     */
    private var videoEnabled = true

    /**
     * Default 1.91:1 ratio until the image or video aspect ratio is known.
     */
    private var imageAspectRatio = 1.91f

    /**
     * Leaves GONE views alone, so views that setItem hid stay hidden during a collapse. Alpha 0
     * makes the view INVISIBLE, which keeps its layout space but stops drawing it and giving it
     * touches; any other alpha makes it VISIBLE.
     */
    private fun fadeView(view: View, newAlpha: Float) {
        if (view.visibility != View.GONE) {
            view.run {
                alpha = newAlpha
                visibility = if (newAlpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Shows the mute and play controls only when the controller reports video content. The
     * lifecycle callbacks are registered in every case, so videoPlaying and the play icon follow
     * the player.
     */
    private fun bindVideoController(videoController: VideoController) {
        if (videoController.hasVideoContent()) {
            muteButton.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The icon is picked from the muted state before the toggle on the next line:
                    // tapping while muted shows ic_mute and then unmutes.
                    muteButton.setImageDrawable(this@ConstructedNativeAdView.context.getDrawableCompat(if (videoController.isMuted()) R.drawable.ic_mute else R.drawable.ic_unmute))
                    videoController.apply { mute(!isMuted()) }
                }
            }
            playButton.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Toggles on the flag that the lifecycle callbacks below keep current, rather
                    // than on a state read from the controller.
                    if (videoPlaying) {
                        videoController.pause()
                    } else {
                        videoController.play()
                    }
                }
            }
        }

        videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            // When the video ends, the floater listener is also asked to dismiss this ad at the
            // Flint ad's position, as the dismiss button does.
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_play))
                adItem.getFlintAd()?.let { floaterDismissListener?.onIndexChanged(it.position) }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        })
    }

    /**
     * Reports the click through FLAdManager with the content's source URL, then forwards it to the
     * custom-format ad under the asset label that the click listener classes below pass in.
     */
    private fun handleAdClick(ad: NativeCustomFormatAd, clickLabel: String) {
        FLAdManager.handleAdClick(findActivity(), null, adItem.getFlintAd(), contentItem.sourceURL)
        ad.performClick(clickLabel)
    }

    /**
     * Maps collapse progress to the floater's appearance. The media wrapper scales around its
     * top-left pivot and moves by imageTranslationY times the progress. Title, excerpt, logo and
     * advertiser fade over 0 to 0.1. The promoted text and call to action use the same fade there,
     * stay at alpha 0 between 0.1 and 0.9, then fade in over 0.9 to 1 in their collapsed
     * positions, where the dismiss button also fades in.
     */
    private fun applyCollapse(collapsePercent: Float) {
        // Repeated progress values return early, which skips rewriting every view property.
        if (lastCollapsePercent == collapsePercent) {
            return
        }
        lastCollapsePercent = collapsePercent
        val imageScale = lerp(collapsePercent, 1f, 0.5f)
        val fadeInRange = 0f..0.1f
        // Progress above 0.1 is clamped to 0.1 before inverseLerp, so fadeAlpha holds its end
        // value for the rest of the collapse; buttonAlpha below likewise raises any progress under
        // 0.9 to 0.9.
        val fadeAlpha = 1f - inverseLerp(collapsePercent.coerceAtMost(fadeInRange.endInclusive), fadeInRange.start, fadeInRange.endInclusive)
        val fadeOutRange = 0.9f..1f
        val buttonAlpha = inverseLerp(collapsePercent.coerceAtLeast(fadeOutRange.start), fadeOutRange.start, fadeOutRange.endInclusive)
        // For example, progress 0.5 falls in neither range and gives 0, so the promoted text and
        // call to action are invisible mid-collapse; progress outside 0 to 1 also gives 0.
        val buttonFadeAlpha = when {
            collapsePercent in fadeInRange -> fadeAlpha
            collapsePercent in fadeOutRange -> buttonAlpha
            else -> 0f
        }
        // Scale and translate the image.
        dfpWrapperView.run {
            scaleX = imageScale
            scaleY = imageScale
            translationY = imageTranslationY * collapsePercent
        }
        fadeView(titleView, fadeAlpha)
        fadeView(excerptView, fadeAlpha)
        fadeView(publisherLogoContainer, fadeAlpha)
        fadeView(advertiserView, fadeAlpha)
        promotedTextView.run {
            // The promoted text jumps instead of sliding: at or below 0.5 it stays in place at
            // full size, and above 0.5 it takes the whole offset and scale from onLayout. Its
            // alpha is 0 from just past 0.1 up to 0.9, so the jump at 0.5 is never drawn.
            translationX = if (collapsePercent <= 0.5f) 0f else promotedTranslationX
            translationY = if (collapsePercent <= 0.5f) 0f else promotedTranslationY
            scaleX = if (collapsePercent <= 0.5f) 1f else promotedScale
            scaleY = if (collapsePercent <= 0.5f) 1f else promotedScale
            alpha = buttonFadeAlpha
        }
        // A call to action hidden by setItem is left untouched; a visible one snaps to the bottom
        // edge above 0.5, like the promoted text.
        if (callToActionView.visibility != View.GONE) {
            callToActionView.run {
                translationY = if (collapsePercent <= 0.5f) 0f else textTranslationY
                scaleX = callToActionScale
                scaleY = callToActionScale
                alpha = buttonFadeAlpha
            }
        }
        // Play and mute follow the progress linearly, ending at buttonTranslationY so they stay on
        // the shrunken media's bottom edge.
        if (playButton.visibility != View.GONE) {
            playButton.run {
                translationY = buttonTranslationY * collapsePercent
            }
        }
        if (muteButton.visibility != View.GONE) {
            muteButton.run {
                translationY = collapsePercent * buttonTranslationY
            }
        }
        fadeView(dismissButton, buttonAlpha)
    }

    /**
     * Picks the known ratio, or a fallback when it is 0, and then applies the floor. With
     * imageAspectRatio 0 on a video ad it returns max(minAspectRatio, 1.77); with a 0.8 image and
     * minAspectRatio 1 it returns 1, so onMeasure's width divided by ratio gives a height equal to
     * the width.
     */
    private fun getImageOrVideoAspectRatio(): Float {
        return Math.max(minAspectRatio, if (imageAspectRatio == 0f) {
            when {
                hasVideo -> 1.77f
                else -> 1.91f
            }
        } else {
            imageAspectRatio
        })
    }

    /**
     * Facebook's media view takes priority over the DFP wrapper. imageView is the fallback even
     * when it is GONE, so measure and layout always have a media view to size and place.
     */
    private val imageOrVideoView: View
        get() = when {
            facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
            dfpWrapperView.visibility == View.VISIBLE -> dfpWrapperView
            else -> imageView
        }

    private fun setOnFloaterDismissListener(listener: OnIndexChangedListener?) {
        floaterDismissListener = listener
    }

    /**
     * Returns a floater whose root is adView if createNativeAdView ran before this call, and this
     * view otherwise. The choice is captured once when the object is created, so wrapping later
     * does not change it.
     */
    fun asFloater(): FloaterView<ConstructedNativeAdView> {
        return object : FloaterView<ConstructedNativeAdView> {
            /**
             * Read once here; a later createNativeAdView does not replace the root of an existing
             * floater.
             */
            private val floaterView: ViewGroup = adView ?: this@ConstructedNativeAdView

            override fun getView(): ViewGroup {
                return floaterView
            }

            override fun setCollapseProgress(progress: Float) {
                applyCollapse(progress)
            }

            override fun getCollapseDistance(): Int {
                return this@ConstructedNativeAdView.collapseDistance
            }

            override fun setOnFloaterDismissListener(listener: OnIndexChangedListener) {
                this@ConstructedNativeAdView.setOnFloaterDismissListener(listener)
            }
        }
    }

    /**
     * Must run after setItem, because whether the DFP media view and the icon asset get registered
     * depends on the visibility setItem chose. This view must not already have a parent, since
     * addView rejects a child that has one. The card background moves from this view onto the
     * padded wrapper.
     */
    fun createNativeAdView(): NativeAdView {
        setBackgroundResource(0)
        val view = NativeAdView(context)

        view.run {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = context.resources.getDimensionPixelSize(R.dimen.grid_module_padding)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(context.getColorCompat(R.color.standard_background))
            addView(this@ConstructedNativeAdView)
        }
        // With whitespace taps allowed, the full-size background view is registered as the
        // headline asset, so taps anywhere on the card count as headline clicks; setItem makes
        // that background VISIBLE under the same flag.
        if (!ConfigLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) {
            view.setHeadlineView(backgroundView)
        } else {
            view.setHeadlineView(titleView)
        }
        view.setCallToActionView(callToActionView)
        view.setBodyView(excerptView)
        if (dfpWrapperView.visibility == View.VISIBLE) {
            view.setMediaView(dfpMediaView)
        }
        view.setAdvertiserView(advertiserView)
        if (publisherLogoContainer.visibility == View.VISIBLE) {
            view.setIconView(publisherLogoView)
        }
        adView = view
        return view
    }

    /**
     * Forwards the active state to the visibility timer and the page-offset callback, then returns
     * it unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        onPageOffsetChanged(active)
        return active
    }

    /**
     * Ends a visible session. When video is enabled it pauses DFP video and marks it for resuming
     * if it was playing. It sends the viewed metric with the visible time when the content has
     * one, then fires onSessionEnded.
     */
    override fun onVisibleDuration(timeSpentMillis: Long) {
        if (videoEnabled) {
            adItem.getDfpMediaContent()?.videoController?.pause()
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }
        contentItem.getAdMetricValues()?.viewed?.let {
            FLAdManager.sendMetricWithCounts(it, timeSpentMillis, null, null, false)
        }
        onSessionEnded()
    }

    /**
     * Plays DFP video only when a resume is pending and video is enabled. The pending flag is
     * cleared either way, so a video paused by the user is not restarted on the next session.
     */
    override fun onVisibleStarted() {
        if (shouldResumeVideo && videoEnabled) {
            adItem.getDfpMediaContent()?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * Registers with the Facebook ad once per attach, with the title and call to action as
     * clickable views. The flag stops a second registration and lets detach undo it. adItem is
     * read here, so setItem must come first.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!registeredWithFacebook) {
            adItem.facebookNativeAd?.registerViewForInteraction(this, facebookMediaView, listOf(titleView, callToActionView))
            registeredWithFacebook = true
        }
    }

    /**
     * Clears the flag so the next attach registers again.
     */
    override fun onDetachedFromWindow() {
        if (registeredWithFacebook) {
            adItem.facebookNativeAd?.unregisterView()
            registeredWithFacebook = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Stacks from the top: the background across the content width, the promoted slug when it goes
     * on top, then the media, title and excerpt. The bottom row of logo, advertiser and call to
     * action is anchored to the bottom padding rather than placed after the excerpt. Afterwards it
     * derives the collapse targets from the final child positions.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val viewWidth = r - l
        val contentRight = viewWidth - paddingRight
        val viewHeight = b - t
        val bottom = viewHeight - paddingBottom

        val isPhoneRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the start edge is contentRight, so rows laid out with layoutChildFromStart begin
        // at the right.
        val availableViewLeft = if (isPhoneRtl) contentRight else paddingLeft

        val layoutHelper = BaseLayoutView
        var currentTop = paddingTop
        // The background does not advance currentTop; onMeasure sizes it to the full height, so it
        // sits behind the other children.
        layoutHelper.layoutChild(backgroundView, currentTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        val imageLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        // When the slug goes on top, ad choices share its row, starting after the slug's measured
        // width and pushed to the end. Otherwise they sit at the top of the media, offset by the
        // media's top margin.
        if (sponsoredSlugOnTop) {
            currentTop += layoutHelper.layoutChild(promotedTextView, currentTop, paddingLeft, contentRight, Gravity.START)
            layoutHelper.layoutChild(adChoicesContainer, paddingTop, paddingLeft + promotedTextView.measuredWidth, contentRight, Gravity.END)
        } else {
            layoutHelper.layoutChild(adChoicesContainer, currentTop + imageLayoutParams.topMargin, paddingLeft, contentRight, Gravity.END)
        }
        // Position the image to span the measured width.
        currentTop += layoutHelper.layoutChild(imageOrVideoView, currentTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)

        // Place the play and mute buttons along the bottom of the image, the mute button after the play button.
        layoutHelper.layoutChildFromBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        // The mute button starts at the play button's right edge, so the play button has to be
        // laid out first.
        layoutHelper.layoutChildFromBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        // Position the title.
        currentTop += layoutHelper.layoutChild(titleView, currentTop, paddingLeft, contentRight, Gravity.START)
        // Position the excerpt under the title.
        layoutHelper.layoutChild(excerptView, currentTop, paddingLeft, contentRight, Gravity.START)
        // The row is as tall as its tallest item. For example, logo 48, advertiser 40 and call to
        // action 56 make a 56-pixel row whose top is bottom minus 56, with each item centered
        // vertically.
        if (sponsoredSlugOnTop) {
            // Position the advertiser, call to action, and publisher image at the bottom of the content area.
            var currentLeft = availableViewLeft
            val layoutHeight = Math.max(layoutHelper.getHeightWithMargins(publisherLogoContainer), Math.max(layoutHelper.getHeightWithMargins(advertiserView), layoutHelper.getHeightWithMargins(callToActionView)))
            currentTop = bottom - layoutHeight
            currentLeft += layoutHelper.layoutChildFromStart(publisherLogoContainer, currentLeft, currentTop, bottom, Gravity.CENTER_VERTICAL, isPhoneRtl)
            layoutHelper.layoutChildFromStart(advertiserView, currentLeft, currentTop, bottom, Gravity.CENTER_VERTICAL, isPhoneRtl)
            val buttonLeft = if (isPhoneRtl) paddingLeft else contentRight
            layoutHelper.layoutChildFromEnd(callToActionView, buttonLeft, currentTop, bottom, Gravity.CENTER_VERTICAL, isPhoneRtl)
        } else {
            // The advertiser and slug stack in one column. With advertiser 30, slug 20, logo 60
            // and call to action 40, the row is 60 tall and advertiserTop is (60 - 30 - 20) / 2 =
            // 5. The advertiser starts 5 below the row top and the slug ends 5 above the bottom,
            // which centers the pair.
            val layoutHeight = Math.max(layoutHelper.getHeightWithMargins(publisherLogoContainer), Math.max(layoutHelper.getHeightWithMargins(advertiserView) + layoutHelper.getHeightWithMargins(promotedTextView), layoutHelper.getHeightWithMargins(callToActionView)))
            var currentLeft = availableViewLeft
            currentTop = bottom - layoutHeight
            currentLeft += layoutHelper.layoutChildFromStart(publisherLogoContainer, currentLeft, currentTop, bottom, Gravity.CENTER_VERTICAL, isPhoneRtl)
            val advertiserTop = (layoutHeight - layoutHelper.getHeightWithMargins(advertiserView) - layoutHelper.getHeightWithMargins(promotedTextView)) / 2
            // Position the advertiser above the sponsored slug.
            layoutHelper.layoutChildFromStart(advertiserView, currentLeft, currentTop + advertiserTop, bottom, Gravity.TOP, isPhoneRtl)
            layoutHelper.layoutChildFromStart(promotedTextView, currentLeft, currentTop, bottom - advertiserTop, Gravity.BOTTOM, isPhoneRtl)
            // Align the call to action at the very end.
            val buttonLeft = if (isPhoneRtl) paddingLeft else contentRight
            layoutHelper.layoutChildFromEnd(callToActionView, buttonLeft, currentTop, bottom, Gravity.CENTER_VERTICAL, isPhoneRtl)
        }
        val collapseDistance = collapseDistance
        // Centers the dismiss button on a row that starts at collapseDistance and is as tall as
        // the taller of it and the slug. Slug 60 with button 48 gives an offset of 6; a slug
        // shorter than the button gives 0.
        val buttonTop = collapseDistance + (Math.max(promotedTextView.height, dismissButton.height) - dismissButton.height) / 2
        layoutHelper.layoutChild(dismissButton, buttonTop, paddingLeft, contentRight, Gravity.RIGHT)
        // Offset that brings the media wrapper's top to collapseDistance at full collapse.
        imageTranslationY = (collapseDistance - dfpWrapperView.top).toFloat()
        // Offset that brings the call to action's bottom to the view's outer bottom edge, past the
        // bottom padding.
        textTranslationY = (viewHeight - callToActionView.bottom).toFloat()
        // Width left beside the half-scaled media. For example, a 1000-wide view, 600-wide wrapper
        // and 16 padding leave 1000 - 300 - 16 = 684, so an 800-wide call to action scales by 684
        // / 800 = 0.855; one that fits keeps scale 1.
        val maxCallToActionWidth = viewWidth - dfpWrapperView.width * 0.5f - contentPadding
        callToActionScale = if (maxCallToActionWidth < callToActionView.width) maxCallToActionWidth / callToActionView.width else 1f
        // Moves the slug's right edge to contentPadding left of the dismiss button.
        promotedTranslationX = (dismissButton.left - contentPadding - promotedTextView.right).toFloat()
        // Vertical offset that centers the slug on the same row as the dismiss button.
        promotedTranslationY = (collapseDistance + (Math.max(promotedTextView.height, dismissButton.height) - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        // Width between the half-scaled media and the dismiss button, with padding on both sides;
        // the slug shrinks only when it is wider than this.
        val maxPromotedTextWidth = dismissButton.left - contentPadding - dfpWrapperView.width * 0.5f - contentPadding
        promotedScale = if (maxPromotedTextWidth < promotedTextView.width) maxPromotedTextWidth / promotedTextView.width else 1f
        // The wrapper's top lands on collapseDistance at half height, so its bottom moves by
        // imageTranslationY minus half its height; play and mute, anchored to that bottom, use the
        // same offset.
        buttonTranslationY = imageTranslationY - dfpWrapperView.height * 0.5f
    }

    /**
     * Budgets the height in steps: the title and bottom row first, then the media from its aspect
     * ratio capped by the height left over, then as many whole excerpt lines as fit in what
     * remains.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeight
        // A maxHeight replaces the parent's height spec with AT_MOST maxHeight. That mode is never
        // UNSPECIFIED, so the media and excerpt are always fitted to maxHeight.
        val autoMeasureSpec = if (maxHeight == null) heightMeasureSpec else View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(autoMeasureSpec)
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val availableWidth = maxWidth - paddingLeft - paddingRight
        val availableHeight = heightSize - paddingTop - paddingBottom
        // Measure the ad choices icon and the play and mute buttons.
        measureChildView(adChoicesContainer, widthMeasureSpec, autoMeasureSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, autoMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, autoMeasureSpec, 0)
        // The title is measured at full width; its height starts the running total, which is
        // passed as heightUsed for the rows measured below it.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, autoMeasureSpec, 0)
        val layoutHelper = BaseLayoutView
        var currentHeight = layoutHelper.getHeightWithMargins(titleView)

        // Measure the publisher logo, advertiser, sponsored slug, and call to action. These heights are the only fixed heights below the image.
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, autoMeasureSpec, currentHeight)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, autoMeasureSpec, currentHeight)
        val bottomRowHeight: Int
        if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, autoMeasureSpec, currentHeight)
            currentHeight += layoutHelper.getHeightWithMargins(promotedTextView)
            measureChildWithMargins(advertiserView, widthMeasureSpec, layoutHelper.getWidthWithMargins(publisherLogoContainer) + layoutHelper.getWidthWithMargins(callToActionView), autoMeasureSpec, currentHeight)
            bottomRowHeight = Math.max(layoutHelper.getHeightWithMargins(publisherLogoContainer), Math.max(layoutHelper.getHeightWithMargins(advertiserView), layoutHelper.getHeightWithMargins(callToActionView)))
        } else {
            measureChildWithMargins(advertiserView, widthMeasureSpec, layoutHelper.getWidthWithMargins(publisherLogoContainer) + layoutHelper.getWidthWithMargins(callToActionView), autoMeasureSpec, currentHeight)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, layoutHelper.getWidthWithMargins(publisherLogoContainer) + layoutHelper.getWidthWithMargins(callToActionView), autoMeasureSpec, currentHeight)
            bottomRowHeight = Math.max(layoutHelper.getHeightWithMargins(publisherLogoContainer), Math.max(layoutHelper.getHeightWithMargins(advertiserView) + layoutHelper.getHeightWithMargins(promotedTextView), layoutHelper.getHeightWithMargins(callToActionView)))
        }
        currentHeight += bottomRowHeight
        // Measure the image or video such that the width will be the content width, and the height will be just what is needed to
        // retain the aspect ratio (but not more than the available height within padding).
        var imageHeight = (availableWidth / getImageOrVideoAspectRatio()).roundToInt()
        // Only with a bounded height spec is the media capped to the available height minus the
        // text already counted and its own margins.
        if (View.MeasureSpec.getMode(autoMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            val imageLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            imageHeight = Math.min(availableHeight - currentHeight - imageLayoutParams.topMargin - imageLayoutParams.bottomMargin, imageHeight)
        }
        // The media gets exactly the content width and the computed height.
        imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY))
        currentHeight += layoutHelper.getHeightWithMargins(imageOrVideoView)

        // If there's available height, add the excerpt view, limited to the number of whole lines that fit.
        if (View.MeasureSpec.getMode(autoMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            // Without a specified height, we don't know the available height, but we'll still take up all the height we need.
            measureChildView(excerptView, widthMeasureSpec, autoMeasureSpec)
            currentHeight += layoutHelper.getHeightWithMargins(excerptView)
        } else {
            val excerptLayoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            // Integer division keeps whole lines only. For example, 130 pixels left with a
            // 40-pixel line height allows 3 lines, and anything under one line hides the excerpt.
            val fittingLines = (availableHeight - currentHeight - excerptLayoutParams.topMargin - excerptLayoutParams.bottomMargin) / excerptView.lineHeight
            when {
                fittingLines < 1 -> excerptView.visibility = View.GONE
                else -> {
                    excerptView.maxLines = fittingLines
                    //Measure the excerpt with the available dimensions.
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, autoMeasureSpec, currentHeight)
                    currentHeight += layoutHelper.getHeightWithMargins(excerptView)
                }
            }
        }
        // The dismiss button is measured here but adds nothing to the height; onLayout places it
        // at collapseDistance.
        measureChildView(dismissButton, widthMeasureSpec, autoMeasureSpec)
        currentHeight += paddingTop + paddingBottom
        // resolveSize keeps the needed height within the spec's limit: needing 900 under an 800
        // AT_MOST gives 800. collapseDistance is then taken from this final height; an 800 height
        // with a 400-tall wrapper gives 600.
        currentHeight = ViewGroup.resolveSize(currentHeight, autoMeasureSpec)
        // The collapse distance leaves half of the media wrapper visible.
        collapseDistance = currentHeight - (dfpWrapperView.measuredHeight * 0.5f).toInt()
        // Set up pivots for the media wrapper, call to action and promoted text for scaling.
        dfpWrapperView.pivotX = 0f
        // The top-left pivot makes the wrapper shrink toward its top-left corner, so onLayout's
        // offsets can assume its top stays at the same spot.
        dfpWrapperView.pivotY = 0f
        // Pivots use width and height from the last layout pass, since measurement runs before
        // layout; before the first layout they are 0. The call to action shrinks toward its
        // bottom-end corner and the slug toward its right edge, centered vertically.
        callToActionView.pivotX = callToActionView.width.toFloat()
        callToActionView.pivotY = callToActionView.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height.toFloat() / 2
        // The background is measured to exactly the final height so it covers the whole card.
        measureChildView(backgroundView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY))
        // The width is always the spec's full size, whatever its mode.
        setMeasuredDimension(maxWidth, currentHeight)
    }

    /**
     * Binds an item: it stores the ad, resets every optional view to hidden, then shows what the
     * Facebook, DFP or other branch supplies and records the media's aspect ratio. Per-item state
     * lives in views and fields, so a reused instance depends on this reset.
     */
    fun setItem(item: FeedItem) {
        adItem = item
        // Everything below needs refersTo. When it is null only adItem changes, and the views keep
        // the previous item's content.
        item.refersTo?.run {
            contentItem = this

            val isFacebookAd = adItem.facebookNativeAd != null
            // DFP covers either a unified native ad on the item or content built from a custom
            // template.
            val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd()
            // Facebook and DFP ads show the author name, other native ads the sponsor, and
            // anything else a formatted attribution line.
            val sponsorText = when {
                isFacebookAd || isDfpAd -> contentItem.authorDisplayName
                item.isNativeAd() -> contentItem.sponsor
                else -> SectionMetricFormatter.getAttributionText(context, null, contentItem, context.getColorCompat(R.color.gray), true, false, true)
            }

            if (contentItem.isDfpCustomTemplateAd() && maxHeight != null) {
                // Custom template image ads with a max height use at least a square image.
                val flintAd = adItem.getFlintAd()
                if (flintAd != null && !flintAd.isDfpVideoAd) {
                    minAspectRatio = 1f
                }
            }

            titleView.setTextAndVisibility(contentItem.strippedTitle)
            val excerpt = contentItem.strippedExcerptText ?: contentItem.subtitle
            excerptView.setTextAndVisibility(excerpt)
            callToActionView.setTextAndVisibility(contentItem.callToActionText)
            // Custom-template ads get the sponsor label and all others the promoted label.
            promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd()) R.string.promoted_contenst_sponsor else R.string.promoted_contenst_promoted)
            // Every media, logo, advertiser, ad-choices and video view is hidden before the branch
            // below turns on only what this ad has.
            imageView.run {
                scaleType = ImageView.ScaleType.FIT_CENTER
                reset()
                visibility = View.GONE
            }
            facebookMediaView.apply {
                visibility = View.GONE
            }
            dfpWrapperView.apply {
                visibility = View.GONE
            }
            publisherLogoContainer.apply {
                visibility = View.GONE
            }
            advertiserView.apply {
                visibility = View.GONE
            }
            adChoicesContainer.run {
                removeAllViews()
                visibility = View.GONE
            }
            muteButton.apply {
                visibility = View.GONE
            }
            playButton.apply {
                visibility = View.GONE
            }
            backgroundView.visibility = View.GONE
            // Facebook ads use the content's image; the others use availableImage.
            val heroImage = if (isFacebookAd) contentItem.image else contentItem.availableImage
            when {
                isFacebookAd -> {
                    advertiserView.setTextAndVisibility(sponsorText)
                    adChoicesContainer.run {
                        // A new AdOptionsView is added on each bind, after the container was
                        // emptied above.
                        val adOptionsView = AdOptionsView(this@ConstructedNativeAdView.context, adItem.facebookNativeAd, null)
                        addView(adOptionsView)
                        adChoicesContainer.visibility = View.VISIBLE
                    }
                    facebookMediaView.visibility = View.VISIBLE
                    // A missing hero image leaves the ratio at 0, which getImageOrVideoAspectRatio
                    // replaces with a fallback.
                    imageAspectRatio = if (heroImage == null) 0f else heroImage.aspectRatio()
                }
                isDfpAd -> {
                    advertiserView.setTextAndVisibility(sponsorText)
                    adItem.dfpUnifiedNativeAd?.let { unifiedNativeAd ->
                        val mediaContent = unifiedNativeAd.getMediaContent()
                        if (mediaContent?.hasVideoContent() == true) {
                            hasVideo = true
                            val videoController = mediaContent.videoController
                            bindVideoController(videoController)
                            dfpWrapperView.apply {
                                visibility = View.VISIBLE
                            }
                            // The ratio comes from the media content, then from the hero image,
                            // and otherwise is 0, which getImageOrVideoAspectRatio replaces with
                            // 1.77 because hasVideo is set.
                            imageAspectRatio = if (mediaContent.aspectRatio == 0f) heroImage?.aspectRatio() ?: 0f else mediaContent.aspectRatio
                        } else {
                            // Image-only unified ads also show the DFP wrapper; the ratio changes
                            // only when there is a hero image and otherwise keeps its previous
                            // value.
                            dfpWrapperView.apply {
                                visibility = View.VISIBLE
                            }
                            heroImage?.let { imageAspectRatio = it.aspectRatio() }
                        }
                        // The publisher logo is shown only when the ad's icon has a URI to load.
                        unifiedNativeAd.getIcon()?.let { logo ->
                            logo.getUri()?.let { logoUri ->
                                publisherLogoContainer.apply {
                                    visibility = View.VISIBLE
                                }
                                ImageManager.createBuilder(context)
                                        .loadUrl(logoUri.toString())
                                        .into(publisherLogoView)
                            }
                        }
                    }
                    // Custom-template ads have no view registration, so each asset gets a listener
                    // that reports its own label through handleAdClick. These listeners are set
                    // only in this branch.
                    adItem.dfpNativeCustomTemplateAd?.run {
                        if (heroImage != null) {
                            imageView.visibility = View.VISIBLE
                            ImageManager.createBuilder(context)
                                    .withDefaults()
                                    .placeholder(R.drawable.mediagrid_image_placeholder)
                                    .load(heroImage)
                                    .intoMediaView(imageView)
                            imageAspectRatio = heroImage.aspectRatio()
                            imageView.setOnClickListener(ImageClickListener(this, this@ConstructedNativeAdView, heroImage))
                        }
                        contentItem.authorImage?.let {
                            ImageManager.createBuilder(context)
                                    .load(it)
                                    .into(publisherLogoView)
                            publisherLogoContainer.visibility = View.VISIBLE
                            publisherLogoView.setOnClickListener(LogoClickListener(this, this@ConstructedNativeAdView, heroImage))
                        }
                        titleView.setOnClickListener(HeadlineClickListener(this, this@ConstructedNativeAdView, heroImage))
                        callToActionView.setOnClickListener(CallToActionClickListener(this, this@ConstructedNativeAdView, heroImage))
                        excerptView.setOnClickListener(BodyClickListener(this, this@ConstructedNativeAdView, heroImage))
                        advertiserView.setOnClickListener(AdvertiserClickListener(this, this@ConstructedNativeAdView, heroImage))
                        backgroundView.setOnClickListener(BackgroundClickListener(this, this@ConstructedNativeAdView, heroImage))
                    }
                    // The background shows only when whitespace taps are allowed, matching the
                    // headline choice in createNativeAdView.
                    backgroundView.visibility = if (ConfigLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE
                }
                else -> {
                    // Ads that are neither Facebook nor DFP load the hero image, ad-choices icon
                    // and logo from URLs on the content item, with no click labels.
                    advertiserView.setTextAndVisibility(sponsorText)
                    if (heroImage != null) {
                        imageView.visibility = View.VISIBLE
                        ImageManager.createBuilder(context)
                                .withDefaults()
                                .placeholder(R.drawable.mediagrid_image_placeholder)
                                .load(heroImage)
                                .intoMediaView(imageView)
                        imageAspectRatio = heroImage.aspectRatio()
                    }
                    contentItem.adChoicesImage?.let {
                        adChoicesContainer.visibility = View.VISIBLE
                        adChoicesContainer.addView(adChoicesView)
                        ImageManager.createBuilder(context)
                                .withDefaults()
                                .loadUrl(it)
                                .into(adChoicesView)
                    }
                    contentItem.logoUrl?.let {
                        ImageManager.createBuilder(context)
                                .loadUrl(it)
                                .into(publisherLogoView)
                        publisherLogoContainer.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Reads the owner's adItem and contentItem when tapped, so it uses whatever setItem bound
     * last; choicesView only supplies the activity.
     */
    private class ChoicesClickListener internal constructor(
            private val choicesView: ImageView,
            private val owner: ConstructedNativeAdView
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            FLAdManager.handleAdClick(choicesView.findActivity(), null, owner.adItem.getFlintAd(), owner.contentItem.adChoicesClickUrl)
        }
    }

    /**
     * This and the following listeners differ only in the label they pass to handleAdClick, which
     * is the name performClick reports to the custom-format ad.
     */
    private class ImageClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "image")
        }
    }

    private class LogoClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "logo")
        }
    }

    private class HeadlineClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "headline")
        }
    }

    private class CallToActionClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "call_to_action")
        }
    }

    private class BodyClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "body")
        }
    }

    private class AdvertiserClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "advertiser")
        }
    }

    /**
     * Background taps are reported under the same headline label as taps on the title.
     */
    private class BackgroundClickListener internal constructor(
            private val ad: NativeCustomFormatAd,
            private val owner: ConstructedNativeAdView,
            image: Image?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.handleAdClick(ad, "headline")
        }
    }

    /**
     * Creates the view with a stacked layout by default and match-parent width. It sets
     * videoEnabled after construction, so the field's own default of true never applies to views
     * made here.
     */
    companion object Factory {
        fun create(
            context: Context,
            layoutId: Int = R.layout.constructed_native_ad_stacked,
            sponsoredSlugOnTop: Boolean = false,
            videoEnabled: Boolean = false,
            maxHeight: Int? = null
        ): ConstructedNativeAdView {
            val view = ConstructedNativeAdView(context, layoutId,  sponsoredSlugOnTop, maxHeight)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.videoEnabled = videoEnabled
            return view
        }
    }
}
