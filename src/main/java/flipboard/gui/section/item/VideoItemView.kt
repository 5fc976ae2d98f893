/*
 * Shows a video feed item in one of two modes. With autoplay it is an inline player; without it, a
 * preview image with a play button whose tap performs a click on this view. bindItem picks the
 * mode from allowAutoPlay, fills the title, attribution and action bar, and subscribes once to the
 * player's state stream to toggle the spinner. Carousel and feed activation calls then drive play,
 * pause and autoplay. onMeasure fits the media to the item's aspect ratio in the space left after
 * the top offset and action bar, and drops title or attribution that no longer fit. onLayout then
 * centres the media and text block above the action bar.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.AppResources
import app.events.AdSubscriber
import app.util.getColorCompat
import app.util.setTextAndVisibility
import app.storage.AdSessionListener
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.PlaybackState
import flipboard.gui.FLFlippableVideoView.StateMessage
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimenFromView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.FtvVideoHelper
import flipboard.util.ImageManager
import kotlin.math.max

class VideoItemView(context: Context) : BaseLayoutView(context), CarouselPageListener, SectionItem, AdSessionListener {
    private val videoView: FLFlippableVideoView by bindViewFromView(AppResources.IdRes.video_item_video_view)
    private val titleTextView: TextView by bindViewFromView(AppResources.IdRes.video_item_title)
    private val publisherAttributionView: AttributionPublisher by bindViewFromView(AppResources.IdRes.video_item_publisher)
    private val previewImageView: FLMediaView by bindViewFromView(AppResources.IdRes.video_item_preview)
    private val progressBar: ProgressBar by bindViewFromView(AppResources.IdRes.video_item_progress)
    private val playButton: ImageView by bindViewFromView(AppResources.IdRes.video_item_play_button)
    private val itemActionBar: ItemActionBar by bindViewFromView(AppResources.IdRes.video_item_action_bar)
    private val itemSpace: Int by bindDimenFromView(AppResources.ResIds.item_space)
    /**
     * Reads true only when both this flag and FtvVideoHelper.shouldAutoplayVideo() allow it, so
     * the result can change between calls even while the field does not.
     */
    var allowAutoPlay = true
        get() = field && FtvVideoHelper.shouldAutoplayVideo()
    private lateinit var feedItem: FeedItem
    /**
     * Top offset set by isItemVisible. onMeasure counts it as used height, and onLayout shifts the
     * content down by it.
     */
    private var offset = 0
    /**
     * Keeps a rebind to another item from subscribing to videoStateObservable a second time.
     */
    private var stateSubscribed = false
    var sectionViewUsageTracker: SectionUsageTracker? = null

    override fun getItem(): FeedItem = feedItem

    override fun getView(): VideoItemView = this

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.video_item_view, this)
        // The play button only forwards to this view's own click handling.
        playButton.setOnClickListener(VideoPlayClickListener(this))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        // Only tablets get item_space padding on all four sides; elsewhere the existing padding is
        // kept.
        if (FlipboardManager.instance.isTabletDevice) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        titleTextView.setTextAndVisibility(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
        val imageUrl = item.availableImage
        // The placeholder colour is set as the background first, so the area is filled even when
        // the item has no image.
        previewImageView.setBackgroundColor(context.getColorCompat(AppResources.ColorRes.image_placeholder))
        if (imageUrl != null) {
            ImageManager.createBuilder(context).placeholder(AppResources.ColorRes.image_placeholder).load(imageUrl).into(previewImageView)
        }
        // The four visibilities pair up: autoplay shows the player and spinner, otherwise the
        // preview and play button show.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL. No URL is set when autoplay is
            // off.
            videoView.videoUrl = item.videoClipURL ?: item.h264URL
        }
        videoView.setMuted(false)
        if (!stateSubscribed) {
            stateSubscribed = true
            videoView.videoStateObservable.subscribe(object : AdSubscriber<StateMessage>() {
                override fun onNext(message: StateMessage) {
                    when (message.state) {
                        // Settled states hide the spinner and loading states show it. An error is
                        // only reported, and other states leave the spinner as it is.
                        PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Stopped, PlaybackState.Buffered -> progressBar.visibility = View.GONE
                        PlaybackState.Preparing, PlaybackState.Buffering -> progressBar.visibility = View.VISIBLE
                        PlaybackState.Error -> CrashReporter.reportException(IllegalStateException("Error playing video"))
                        else -> {}
                    }
                }
            })
        }
    }

    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        when (component) {
            // Only component 0 is wired, to the visible flip button if there is one; other values
            // are ignored.
            0 -> itemActionBar.visibleFlipButton(component)?.setOnClickListener(onClickListener)
        }
    }

    override fun isItemVisible(offset: Int): Boolean {
        this.offset = offset
        return true
    }

    override fun isInteractive(): Boolean {
        return true
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        // pageActive is always passed on, but autoplay, play and pause change only when autoplay
        // is allowed.
        videoView.pageActive = pageActive
        if (allowAutoPlay) {
            videoView.autoPlay = pageActive
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    override fun setActive(active: Boolean): Boolean {
        // Autoplay is switched on unless the item's parent group is a storyboard; a missing parent
        // group counts as not a storyboard. This never turns autoplay off and returns active
        // unchanged.
        if ((feedItem.parentGroup?.isStoryBoard() != true) && allowAutoPlay) {
            videoView.autoPlay = true
        }
        return active
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = right - left - paddingRight
        val parentBottom = bottom - top - paddingBottom
        val currentTop = parentTop + offset
        // The value layoutFromBottom returns is subtracted from parentBottom, giving the edge the
        // media and text block is centred above.
        val actionBarTop = parentBottom - BaseLayoutView.layoutFromBottom(itemActionBar, parentBottom, parentLeft, parentRight, Gravity.CENTER)
        val videoViewHeight = BaseLayoutView.heightOf(videoView)
        // The taller of the video and the preview sets the media height, so the block keeps one
        // size in either mode.
        val itemImageHeight = max(videoViewHeight, BaseLayoutView.heightOf(previewImageView))
        // Image and text block is centered between the top offset and the action bar
        val itemTextTop = currentTop + (actionBarTop - currentTop) / 2
        val itemTextHeight = BaseLayoutView.heightOf(publisherAttributionView) + titleTextView.maxHeight
        // The text height uses the title's maxHeight, not its measured height. Example: offset 0
        // and action bar top 1000 give itemTextTop 500. With media 400 and text 200, the media
        // starts at 500 - 300 = 200.
        val imageTop = itemTextTop - (itemImageHeight + itemTextHeight) / 2
        BaseLayoutView.layoutFromTop(previewImageView, imageTop, parentLeft, parentRight, Gravity.CENTER)
        BaseLayoutView.layoutFromTop(videoView, imageTop, parentLeft, parentRight, Gravity.CENTER)
        // This is the bottom edge of the media block; the spinner and play
        // button are centred over the media.
        val itemImageBottom = imageTop + itemImageHeight
        BaseLayoutView.layoutCentered(progressBar, parentLeft, imageTop, parentRight, itemImageBottom)
        BaseLayoutView.layoutCentered(playButton, parentLeft, imageTop, parentRight, itemImageBottom)
        // The title goes straight under the media, and the attribution under the title, advanced
        // by the height layoutFromTop returns.
        var textY = itemImageBottom
        textY += BaseLayoutView.layoutFromTop(titleTextView, textY, parentLeft, parentRight, Gravity.START)
        BaseLayoutView.layoutFromTop(publisherAttributionView, textY, parentLeft, parentRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val layoutWidth = parentWidth - paddingLeft - paddingRight
        val layoutHeight = parentHeight - paddingTop - paddingBottom
        // Used height starts at the top offset, then adds the action bar and the media.
        var currentHeight = offset
        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val actionBarHeight = BaseLayoutView.heightOf(itemActionBar)
        currentHeight += actionBarHeight
        val feedItem = feedItem
        // Fall back to 16:9 when the item has no dimensions
        val videoRatio = if (feedItem.width == 0 || feedItem.height == 0) 16.0 / 9.0 else feedItem.width.toDouble() / feedItem.height
        var contentAreaWidth = layoutWidth
        // Example: ratio 16/9 and width 1080 give height 607. If only 500 px remain, the height
        // becomes 500 and the width 888, keeping the ratio.
        var contentAreaHeight = (contentAreaWidth / videoRatio).toInt()
        val remainingSpace = layoutHeight - currentHeight
        if (contentAreaHeight > remainingSpace) {
            contentAreaHeight = remainingSpace
            contentAreaWidth = (contentAreaHeight * videoRatio).toInt()
        }
        measureChildView(videoView, MeasureSpec.makeMeasureSpec(contentAreaWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentAreaHeight, MeasureSpec.EXACTLY))
        measureChildView(previewImageView, MeasureSpec.makeMeasureSpec(contentAreaWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentAreaHeight, MeasureSpec.EXACTLY))
        currentHeight += contentAreaHeight
        // Both text views are made visible on each pass before the fit checks, so a larger size
        // can bring them back.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // When the media already fills the height, the checks are skipped and both text views stay
        // visible.
        if (currentHeight < layoutHeight) {
            var remainingHeight = layoutHeight - currentHeight
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            val titleHeight = BaseLayoutView.heightOf(titleTextView)
            remainingHeight -= titleHeight
            // A title that does not fit hides both texts. The attribution alone is hidden when
            // only it overflows.
            if (remainingHeight < 0) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                val attributionHeight = BaseLayoutView.heightOf(publisherAttributionView)
                if (remainingHeight - attributionHeight < 0) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }
        // The base class sets this view's own size after the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
