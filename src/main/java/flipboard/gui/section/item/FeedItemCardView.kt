/*
 * Renders one feed item as a card whose arrangement of media, topic tag, title, publisher line,
 * excerpt and action bar depends on the space it gets. bindItem fills the child views and chooses
 * between inline video and a still image. The first onMeasure then asks LayoutPicker.chooseLayout
 * for an ItemLayout, unless one was already assigned, and stores it through the layout setter,
 * which restyles the children. onMeasure measures children in an order that depends on the layout
 * and hides pieces that do not fit, and onLayout places them from those sizes. isItemVisible
 * supplies a top offset used by every layout except FULL_BLEED, and setCarouselPageActive starts
 * or pauses media as the carousel page changes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.AppResources
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimenFromView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.FlipUtil
import flipboard.util.FtvVideoHelper
import flipboard.util.SocialActions
import flipboard.util.findActivity
import java.util.Locale

/**
 * bindItem has to run before the first measure, because onMeasure reads the lateinit feedItem and
 * would throw on an unbound card.
 */
class FeedItemCardView(context: Context) : BaseLayoutView(context), SectionItem, CarouselPageListener {
    /**
     * NO_IMAGE hides the media view. FULL_BLEED draws text over the media with inverted colors and
     * no excerpt. IMAGE_RIGHT wraps the excerpt around media on the end side. IMAGE_TOP stacks the
     * text below the media.
     */
    enum class ItemLayout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Becomes true the first time the layout setter runs, whether a caller or onMeasure assigns
     * it. From then on onMeasure keeps the current layout instead of picking one, and bindItem
     * does not clear the flag.
     */
    private var layoutSet: Boolean = false

    /**
     * Top padding passed in through isItemVisible and reset to 0 on each bind; it is read through
     * fullBleedOffset.
     */
    private var fullBleedTopOffset: Int = 0

    /**
     * Set by the owner before measuring and passed on to chooseLayout. mustFullBleed forces
     * FULL_BLEED unless a gallery is shown, while canFullBleed only permits it when the image
     * proportions qualify.
     */
    private var mustFullBleed: Boolean = false
    private var canFullBleed: Boolean = false
    /**
     * Requests up to four croppable images; onMeasure clears it when the card is too short for a
     * gallery.
     */
    private var isGalleryPost: Boolean = false
    /**
     * Reads true only when this flag is set and FtvVideoHelper.shouldAutoplayVideo() also agrees,
     * so the helper can turn inline video off at any read, including in bindItem and
     * setCarouselPageActive.
     */
    var allowAutoPlay: Boolean = false
        get() = field && FtvVideoHelper.shouldAutoplayVideo()

    /**
     * Resolved from the item's language in bindItem; it decides which side the IMAGE_RIGHT media
     * and its margins go on.
     */
    private var layoutDirection: Int = 0
    private lateinit var feedItem: FeedItem

    /**
     * Each child is looked up by id in the feedItemCard layout that init inflates into this view.
     */
    private val topicTagView by bindViewFromView<TopicTagView>(AppResources.IdRes.cardTopicTag)
    private val playbackDurationTextView by bindViewFromView<TextView>(AppResources.IdRes.cardPlaybackDuration)
    private val titleView by bindViewFromView<FLStaticTextView>(AppResources.IdRes.cardTitle)
    private val excerptView by bindViewFromView<FLStaticTextView>(AppResources.IdRes.cardExcerpt)
    private val publisherAttributionView by bindViewFromView<AttributionPublisher>(AppResources.IdRes.cardPublisherAttribution)
    private val imageView by bindViewFromView<FLMediaViewGroup>(AppResources.IdRes.cardImage)
    private val imageAttributionView by bindViewFromView<TextView>(AppResources.IdRes.cardImageAttribution)
    private val videoView by bindViewFromView<FLFlippableVideoView>(AppResources.IdRes.cardVideo)
    private val videoIconView by bindViewFromView<ImageView>(AppResources.IdRes.cardVideoIcon)
    private val itemActionBar by bindViewFromView<ItemActionBar>(AppResources.IdRes.cardItemActionBar)
    private val smallAttributionView by bindViewFromView<AttributionSmall>(AppResources.IdRes.cardSmallAttribution)
    /**
     * Pixel width of the IMAGE_RIGHT media, stored after a successful measure. When it is nonzero
     * it replaces the computed half width, so later passes keep the same width. It is public and
     * can be preset by a caller.
     */
    var commonImageWidth: Int = 0

    /**
     * A spacing dimension from resources; itemSpace truncates it to whole pixels.
     */
    private val itemSpaceLazy = bindDimenFromView(AppResources.ResIds.itemSpace)

    /**
     * Offset for top-anchored content: 0 in FULL_BLEED, where the media fills the card, and
     * otherwise the padding from isItemVisible.
     */
    private val fullBleedOffset: Int
        get() = if (layout == ItemLayout.FULL_BLEED) 0 else fullBleedTopOffset

    /**
     * Whichever media view bindItem made visible. It is the video view only when inline video was
     * chosen, so measuring and layout act on the shown view.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    private val itemSpace: Int
        get() = itemSpaceLazy.value.toInt()

    /**
     * Assigning a layout restyles the children at once and requests a new layout pass. Inversion
     * is applied only to views that are not GONE at that moment, which is why onMeasure applies it
     * again after deciding visibilities.
     */
    var layout: ItemLayout = ItemLayout.NO_IMAGE
        set(value) {
            field = value
            layoutSet = true

            // Only full bleed sets a foreground drawable on both media views and hides the
            // excerpt.
            val fullBleed = value == ItemLayout.FULL_BLEED
            if (fullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, AppResources.ColorRes.fullBleedForeground, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, AppResources.ColorRes.fullBleedForeground, null))
            }
            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE

            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            titleView.setTextColor(if (fullBleed) context.getColorCompat(AppResources.ColorRes.textFullBleed) else context.getThemeColor(AppResources.ColorIds.textPrimary))

            // Only IMAGE_RIGHT wraps text around the media, so every other layout clears the
            // excerpt's exclusion area.
            if (value != ItemLayout.IMAGE_RIGHT) {
                excerptView.setExclusion(null, 0, 0)
            }

            // Acts on the current media view: NO_IMAGE hides it and every other layout shows it.
            imageOrVideoView.visibility = if (value == ItemLayout.NO_IMAGE) View.GONE else View.VISIBLE

            requestLayout()
        }

    init {
        View.inflate(context, AppResources.LayoutRes.feedItemCard, this)
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * A null section or item returns early and keeps whatever was bound before. Each call resets
     * the top offset to 0, so isItemVisible must report the padding again.
     */
    override fun bindItem(section: Section?, item: FeedItem?) {
        if (section == null || item == null) return

        this.feedItem = item
        this.fullBleedTopOffset = 0

        smallAttributionView.bind(section, item)
        // Tapping the small attribution opens the item's comments from the hosting activity.
        smallAttributionView.setOnClickListener { v -> SocialActions.openComments(item, section, findActivity(), "layout_button", false) }

        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)
        // The text-bearing children follow the direction of the item's language, so right-to-left
        // titles and excerpts start from the right.
        layoutDirection = FlipUtil.getLayoutDirection(item.language)

        imageAttributionView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection

        // A null or blank title hides the view instead of showing empty text. The excerpt and
        // topic below follow the same rule.
        val title = item.strippedTitle
        if (title != null && !title.isBlank()) {
            titleView.setText(title, item.language)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        // Sections and videos show their description as the excerpt; every other item uses the
        // stripped excerpt text.
        val excerpt = if (item.isSection() || item.isVideo()) item.description else item.strippedExcerptText
        if (excerpt != null && !excerpt.isBlank()) {
            excerptView.setText(excerpt, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // The topic tag appears only when the item links to a topic section whose title is not
        // blank.
        val topicSectionLink = item.getTopicSectionLink()
        val topicName = topicSectionLink?.title
        if (topicName != null && !topicName.isBlank()) {
            if (topicSectionLink != null) {
                topicTagView.bindTopic(section, item, topicSectionLink)
            }
            topicTagView.visibility = View.VISIBLE
        } else {
            topicTagView.visibility = View.GONE
        }
        topicTagView.isSelected = true

        // Inline video is used only when the item has an inline H264 video item and autoplay is
        // allowed at this moment. Otherwise the still image path runs, so a video item can still
        // appear as an image.
        val inlineH264VideoItem = item.getInlineH264VideoItem()
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred over h264URL. The size comes from the video's own width
            // and height, or from the item's image when either is 0, and stays unset when there is
            // no image.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                val attribution = item.imageAttribution
                // The attribution is uppercased in the default locale, and null is passed when the
                // item has none.
                imageAttributionView.setTextAndVisibility(if (attribution != null) attribution.uppercase(Locale.getDefault()) else null)
                loadCroppableImage()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }

        // The video icon and duration reflect any attached video, whether an inline H264 or
        // YouTube item or the item itself, whether or not the card plays it inline.
        var videoItem: FeedItem? = null
        val inlineH264OrYoutubeVideoItem = item.getInlineH264OrYoutubeVideoItem()
        if (inlineH264OrYoutubeVideoItem != null) {
            videoItem = inlineH264OrYoutubeVideoItem
        } else if (item.isVideo()) {
            videoItem = item
        }

        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            val duration = videoItem.duration
            // The duration is treated as seconds by DateUtils.formatElapsedTime, so 125 gives
            // 02:05. A value of 0 or less passes null instead.
            val formattedDuration = if (duration.toLong() > 0) DateUtils.formatElapsedTime(duration.toLong()) else null
            playbackDurationTextView.setTextAndVisibility(formattedDuration)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    /**
     * Gives imageView either up to four croppable images for a gallery post or the single
     * available image. With an empty list, imageView keeps its previous images. onMeasure calls
     * this again after dropping gallery mode.
     */
    private fun loadCroppableImage() {
        val images = if (isGalleryPost)
            feedItem.getCroppableImages(4)
        else
            listOfNotNull(feedItem.availableImage)

        if (!images.isEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Must run after both the icon and the media view are measured. The icon is hidden when it is
     * wider or taller than 80% of the media: with media 300 px wide and a 250 px icon, 250 > 240,
     * so the icon is hidden. It stays GONE until the next bindItem.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val w = imageOrVideoView.measuredWidth
        val h = imageOrVideoView.measuredHeight
        val iw = videoIconView.measuredWidth
        val ih = videoIconView.measuredHeight
        if (iw > 0.8f * w) {
            videoIconView.visibility = View.GONE
        } else if (ih > 0.8f * h) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Picks a starting title size from the card's dp size. It then steps down from large to medium
     * to small while FLTextUtil.doesTextFit reports that the title does not fit in maxWidth minus
     * the title's margins and remainingHeightPx. Small is kept even if the title still does not
     * fit. For example, a 360 x 300 dp card starts at medium, because 300 is below 370 while both
     * sides clear the small thresholds.
     */
    private fun fitTitleText(wdp: Float, hdp: Float, maxWidth: Int, titleLength: Int, remainingHeightPx: Int) {
        val minSmallWidthDP = 230
        val minSmallHeightDP = 130

        val minLargeHeightDP = 370

        // Determine a starting text size
        var titleSizeId: Int
        if (wdp < minSmallWidthDP || hdp < minSmallHeightDP) {
            titleSizeId = AppResources.ResIds.titleSizeSmall
        } else if (hdp < minLargeHeightDP) {
            titleSizeId = AppResources.ResIds.titleSizeMedium
        } else {
            titleSizeId = AppResources.ResIds.titleSizeLarge
        }
        // Sizes are read as whole pixels from the hosting activity's resources.
        var titleTextSize = findActivity().resources.getDimensionPixelSize(titleSizeId)

        // Resize the text if it will not fit into the surface at the starting text size
        val leftMargin = (titleView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
        val rightMargin = (titleView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin
        val availableWidth = maxWidth - leftMargin - rightMargin
        // The loop ends at small at the latest, since each pass moves exactly one step down.
        while (titleSizeId != AppResources.ResIds.titleSizeSmall && !FLTextUtil.doesTextFit(1.8, availableWidth, remainingHeightPx,
                        titleLength, titleView.maxLines, titleTextSize, titleView.textPaint)) {
            when (titleSizeId) {
                AppResources.ResIds.titleSizeLarge ->
                    titleSizeId = AppResources.ResIds.titleSizeMedium
                AppResources.ResIds.titleSizeMedium ->
                    titleSizeId = AppResources.ResIds.titleSizeSmall
            }
            titleTextSize = findActivity().resources.getDimensionPixelSize(titleSizeId)
        }

        // Pixel units, matching the pixel size read from resources.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, findActivity().resources.getDimensionPixelSize(titleSizeId))
    }

    /**
     * Only position 0 is wired: the action bar's visible flip button and the small attribution's
     * view for that position each get the listener, if present.
     */
    override fun setClickListener(pos: Int, onClickListener: View.OnClickListener) {
        if (pos == 0) {
            val flipButton = itemActionBar.visibleFlipButton(pos)
            flipButton?.setOnClickListener(onClickListener)
            val undoText = smallAttributionView.getView(pos)
            undoText?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Stores the reported padding and always answers true. No layout is requested here, so the
     * offset takes effect on the next measure and layout pass.
     */
    override fun isItemVisible(topPaddingPx: Int): Boolean {
        this.fullBleedTopOffset = topPaddingPx
        return true
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Only full bleed cards report themselves as interactive.
     */
    override fun isInteractive(): Boolean {
        return layout == ItemLayout.FULL_BLEED
    }

    /**
     * Places children using the sizes from onMeasure. The small attribution and action bar are
     * pinned to the bottom first, and contentBottom is the space left above them. Each layoutTop
     * or layoutBottom result is added to or subtracted from y to stack the next child.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val fullBleedOffset = fullBleedOffset
        val layoutWidth = right - left
        val layoutHeight = bottom - top

        var y = layoutHeight
        y -= layoutHelper.layoutBottom(smallAttributionView, layoutHeight, 0, layoutWidth, Gravity.CENTER)
        y -= layoutHelper.layoutBottom(itemActionBar, layoutHeight, 0, layoutWidth, Gravity.CENTER)
        val contentBottom = y

        when (layout) {
            // Topic and title span the full width. The media then sits on the end side below the
            // title, on the left for right-to-left, and reaches at most contentBottom, with the
            // duration on its bottom edge and the icon centered on it. Publisher and excerpt
            // continue from the same y beside the media, and the excerpt wraps around it through
            // the exclusion set in onMeasure.
            FeedItemCardView.ItemLayout.IMAGE_RIGHT -> {
                y = fullBleedOffset
                y += layoutHelper.layoutTop(topicTagView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(titleView, y, 0, layoutWidth, Gravity.START)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    layoutHelper.layoutLeft(imageOrVideoView, 0, y, contentBottom, Gravity.TOP)
                } else {
                    layoutHelper.layoutRight(imageOrVideoView, layoutWidth, y, contentBottom, Gravity.TOP)
                }
                layoutHelper.layoutBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image attribution goes directly under the media, aligned to the end.
                layoutHelper.layoutTop(imageAttributionView, y + layoutHelper.heightWithMargins(imageOrVideoView), 0, layoutWidth, Gravity.END)

                y += layoutHelper.layoutTop(publisherAttributionView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(excerptView, y, 0, layoutWidth, Gravity.START)
            }
            // Media at the top, with the topic tag and duration overlaid on its bottom corners,
            // then the attribution, title, publisher and excerpt stacked below.
            FeedItemCardView.ItemLayout.IMAGE_TOP -> {
                y = fullBleedOffset
                y += layoutHelper.layoutTop(imageOrVideoView, y, 0, layoutWidth, Gravity.CENTER)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutHelper.layoutBottom(topicTagView, y, 0, layoutWidth, Gravity.START)
                layoutHelper.layoutBottom(playbackDurationTextView, y, 0, layoutWidth, Gravity.END)
                y += layoutHelper.layoutTop(imageAttributionView, y, 0, layoutWidth, Gravity.END)
                y += layoutHelper.layoutTop(titleView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(publisherAttributionView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(excerptView, y, 0, layoutWidth, Gravity.START)
            }
            // Media fills the card, centered. Text stacks upward from contentBottom: publisher and
            // duration share one row whose taller member sets its height, then the title and topic
            // above it. The image attribution sits at the card's bottom corner.
            FeedItemCardView.ItemLayout.FULL_BLEED -> {
                layoutHelper.layoutCentered(imageOrVideoView, 0, fullBleedOffset, layoutWidth, layoutHeight)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutHelper.layoutBottom(publisherAttributionView, y, 0, layoutWidth, Gravity.START)
                layoutHelper.layoutBottom(playbackDurationTextView, y, 0, layoutWidth, Gravity.END)
                y -= Math.max(layoutHelper.heightWithMargins(publisherAttributionView), layoutHelper.heightWithMargins(playbackDurationTextView))
                y -= layoutHelper.layoutBottom(titleView, y, 0, layoutWidth, Gravity.START)
                layoutHelper.layoutBottom(topicTagView, y, 0, layoutWidth, Gravity.START)
                layoutHelper.layoutBottom(imageAttributionView, layoutHeight, 0, layoutWidth, Gravity.END)
            }
            // A plain vertical stack below the offset.
            FeedItemCardView.ItemLayout.NO_IMAGE -> {
                y = fullBleedOffset
                y += layoutHelper.layoutTop(topicTagView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(titleView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(publisherAttributionView, y, 0, layoutWidth, Gravity.START)
                y += layoutHelper.layoutTop(excerptView, y, 0, layoutWidth, Gravity.START)
            }
        }
    }

    /**
     * Takes the full size of both specs whatever their mode, then decides which optional children
     * stay visible. It measures them in an order that depends on the layout, and spaceUsed holds
     * the height already claimed, so each later child gets only what remains.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        val res = findActivity().resources
        val density = res.displayMetrics.density
        val wdp = width / density
        val hdp = height / density

        val fullBleedOffset = fullBleedOffset
        // 100 dp kept free for text below a gallery; at density 2 this is 200 px.
        val minVerticalSpacePx = (100 * density).toInt()

        val titleLength = titleView.text.length
        val image = feedItem.availableImage
        val originalWidth = image?.original_width ?: 0
        val originalHeight = image?.original_height ?: 0

        val imageMargins = (imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams)
        val topicMargins = topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        val durationMargins = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams

        // User actions are hidden on a card at most 180 dp high, at most 220 dp wide, or at most
        // 200 dp high when the item has action bar attribution. A 360 x 190 dp card keeps them
        // unless that attribution is present.
        val hideUserActions = hdp <= 180 || wdp <= 220 || getItem().hasItemActionBarAttribution() && hdp <= 200
        itemActionBar.visibility = if (hideUserActions) View.GONE else View.VISIBLE

        // The small attribution replaces the action bar only while actions are hidden and it has
        // content. The publisher line shows only alongside the actions and only when its text is
        // not empty.
        smallAttributionView.visibility = if (hideUserActions && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        if (!hideUserActions) {
            publisherAttributionView.visibility = if (publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            publisherAttributionView.visibility = View.GONE
        }
        // Inversion is applied again because the visibilities above may have changed since the
        // layout setter ran.
        val fullBleedNow = layout == ItemLayout.FULL_BLEED
        if (smallAttributionView.visibility != View.GONE) smallAttributionView.setInverted(fullBleedNow)
        if (itemActionBar.visibility != View.GONE) itemActionBar.setInverted(fullBleedNow)
        if (publisherAttributionView.visibility != View.GONE) publisherAttributionView.setInverted(fullBleedNow)

        var remainingHeight: Int
        var spaceUsed: Int
        var labelSize: Int

        // Measured first because the two bottom rows go into spaceUsed and hideOversizedVideoIcon
        // needs the icon's size.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        spaceUsed = 0
        spaceUsed += layoutHelper.heightWithMargins(itemActionBar)
        spaceUsed += layoutHelper.heightWithMargins(smallAttributionView)

        // The top offset also counts as used space.
        spaceUsed += fullBleedOffset

        // Only the first measure chooses a layout. A gallery is dropped when less than 200 dp
        // would remain after the used space and the 100 dp reserve. At density 2, with a height of
        // 900 px and 150 px used, 900 - 150 - 200 = 550 px, which is at least 400 px, so the
        // gallery stays. The layout is picked from the height left after the bottom rows and the
        // offset.
        if (!layoutSet) {
            if (isGalleryPost) {
                val availableHeight = height - spaceUsed - minVerticalSpacePx
                val minGalleryHeight = (200 * density).toInt()
                if (availableHeight < minGalleryHeight) {
                    isGalleryPost = false
                    loadCroppableImage()
                }
            }

            layout = LayoutPicker.chooseLayout(width, height - spaceUsed, height, feedItem,
                    mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            // Topic and duration get spacing on three sides. The publisher is measured with the
            // duration's width counted as used, so the two share one row, and the taller of them
            // is claimed. The media is measured to the whole card, and the title gets the height
            // left for text.
            FeedItemCardView.ItemLayout.FULL_BLEED -> {
                topicMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                spaceUsed += layoutHelper.heightWithMargins(topicTagView)

                durationMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                labelSize = layoutHelper.widthWithMargins(playbackDurationTextView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, labelSize, heightMeasureSpec, spaceUsed)
                spaceUsed += Math.max(layoutHelper.heightWithMargins(publisherAttributionView), layoutHelper.heightWithMargins(playbackDurationTextView))
                remainingHeight = height - spaceUsed

                imageMargins.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                hideOversizedVideoIcon()

                fitTitleText(wdp, hdp, width, titleLength, remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)

                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
            // The text rows other than title and excerpt are measured first so the media can take
            // the rest. In gallery mode the media also leaves the 100 dp reserve. Its spec is
            // AT_MOST, so it may come out shorter.
            FeedItemCardView.ItemLayout.IMAGE_TOP -> {
                topicMargins.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                durationMargins.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                spaceUsed += layoutHelper.heightWithMargins(imageAttributionView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                spaceUsed += layoutHelper.heightWithMargins(publisherAttributionView)

                imageMargins.setMargins(0, 0, 0, 0)
                val imageHeight = if (isGalleryPost) height - spaceUsed - minVerticalSpacePx else height - spaceUsed
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST))
                hideOversizedVideoIcon()
                spaceUsed += layoutHelper.heightWithMargins(imageOrVideoView)

                remainingHeight = height - spaceUsed
                fitTitleText(wdp, hdp, width, titleLength, remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                // A measured title height of 0 counts as not fitting. The publisher's height is
                // handed back and the title is measured again with that extra room.
                if (titleView.measuredHeight == 0) {
                    // The title did not fit: hide the publisher attribution and measure the title again
                    spaceUsed -= layoutHelper.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                }
                spaceUsed += layoutHelper.heightWithMargins(titleView)

                remainingHeight = height - spaceUsed
                // The excerpt shows only if more than its minimum lines fit: a 40 px line height
                // with 2 minimum lines needs over 80 px remaining.
                if (remainingHeight > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            // Topic and title are measured across the full width first, and the media is then
            // sized into the space below them.
            FeedItemCardView.ItemLayout.IMAGE_RIGHT -> {
                topicMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                spaceUsed += layoutHelper.heightWithMargins(topicTagView)

                remainingHeight = height - spaceUsed
                fitTitleText(wdp, hdp, width, titleLength, remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                spaceUsed += layoutHelper.heightWithMargins(titleView)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageMargins.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageMargins.setMargins(0, itemSpace, itemSpace, 0)
                }

                // Divide the usable surface area in half so that the image maxes out at 50% of the card's width
                remainingHeight = height - spaceUsed - imageMargins.topMargin - imageMargins.bottomMargin
                val usableWidth = width - imageMargins.leftMargin - imageMargins.rightMargin

                // Starts at half the usable width and shrinks to keep the image's aspect ratio
                // within the remaining height. With 600 px usable, the start is 300 px. An 800 x
                // 600 image would then be 300 * 600 / 800 = 225 px tall, so with only 200 px left
                // the width becomes 800 * 200 / 600 = 266 px.
                var imageWidth = usableWidth / 2
                if (imageWidth * originalHeight / originalWidth > remainingHeight) {
                    imageWidth = originalWidth * remainingHeight / originalHeight
                }

                // A stored commonImageWidth replaces the computed width, so repeated passes keep
                // the same media width.
                if (commonImageWidth != 0) {
                    labelSize = commonImageWidth
                } else {
                    labelSize = imageWidth
                }

                // A width of 100 px or less hides the media and its attribution. Otherwise the
                // attribution is measured at most that wide, and the media exactly that wide with
                // the attribution's height taken off its allowed height. labelSize then becomes
                // the media's width with margins, so the publisher is measured beside it.
                if (labelSize > 100) {
                    measureChildWithMargins(imageAttributionView, MeasureSpec.makeMeasureSpec(labelSize, MeasureSpec.AT_MOST), 0, heightMeasureSpec, spaceUsed)
                    imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(labelSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(remainingHeight - layoutHelper.heightWithMargins(imageAttributionView), MeasureSpec.AT_MOST))
                    hideOversizedVideoIcon()
                    labelSize = layoutHelper.widthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                    labelSize = 0
                }

                durationMargins.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, labelSize, heightMeasureSpec, spaceUsed)
                spaceUsed += layoutHelper.heightWithMargins(publisherAttributionView)

                remainingHeight = height - spaceUsed
                if (remainingHeight > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    // excerptTop is how far the media and its attribution reach below the
                    // excerpt's top, since the excerpt starts after the publisher row. The
                    // exclusion gets that height and the width left beside the media less the
                    // excerpt's margins.
                    val excerptTop = layoutHelper.heightWithMargins(imageOrVideoView) + layoutHelper.heightWithMargins(imageAttributionView) - layoutHelper.heightWithMargins(publisherAttributionView)
                    val excerptMargins = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    excerptView.setExclusion(FLStaticTextView.Corner.TOP_RIGHT, width - labelSize - excerptMargins.leftMargin - excerptMargins.rightMargin, excerptTop)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            // With no media, the video icon and duration are hidden. Publisher and title are
            // measured before the topic, so the topic is the first to go when space runs out.
            FeedItemCardView.ItemLayout.NO_IMAGE -> {
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                spaceUsed += layoutHelper.heightWithMargins(publisherAttributionView)

                remainingHeight = height - spaceUsed
                fitTitleText(wdp, hdp, width, titleLength, remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                spaceUsed += layoutHelper.heightWithMargins(titleView)

                topicMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                // If there is absolutely no space remaining, hide the topic
                if (spaceUsed + layoutHelper.heightWithMargins(topicTagView) > height) {
                    topicTagView.visibility = View.GONE
                } else {
                    spaceUsed += layoutHelper.heightWithMargins(topicTagView)
                }

                // Show the excerpt only if its minimum lines fit, dropping the topic to make room if needed
                remainingHeight = height - spaceUsed
                if (remainingHeight > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                } else {
                    val excerptMinHeight = excerptView.getLineHeight() * excerptView.getMinLines()
                    // With 60 px left, a 40 px topic and an 80 px minimum, 60 + 40 > 80, so the
                    // topic is hidden and its space goes to the excerpt.
                    if (topicTagView.visibility == View.VISIBLE && remainingHeight + layoutHelper.heightWithMargins(topicTagView) > excerptMinHeight) {
                        spaceUsed -= layoutHelper.heightWithMargins(topicTagView)
                        topicTagView.visibility = View.GONE
                        excerptView.setExclusion(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, spaceUsed)
                    } else {
                        excerptView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The video reacts only while it is the shown media and autoplay is still allowed: it follows
     * the page's active state and resumes or pauses playback. A visible image view is told the
     * same state.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(pageActive)
            videoView.setAutoPlay(pageActive)
            if (pageActive) {
                videoView.resumePlayback()
            } else {
                videoView.pausePlayback()
            }
        }

        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(pageActive)
        }
    }

    /**
     * Works only from its arguments and the display density, without touching any card state.
     */
    companion object LayoutPicker {

        fun chooseLayout(width: Int, surfaceHeight: Int, parentCardHeight: Int, item: FeedItem?, mustFullBleed: Boolean,
                         canFullBleed: Boolean,
                         hasCarouselImages: Boolean): ItemLayout {
            // Order matters: gallery images win over mustFullBleed, and both are decided before
            // any check for an image.
            if (item == null) {
                return ItemLayout.NO_IMAGE
            }

            val res = FlipboardManager.instance.resources
            val density = res.displayMetrics.density
            val wdp = (width / density).toInt()
            val hdp = (surfaceHeight / density).toInt()

            if (hasCarouselImages) {
                return ItemLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return ItemLayout.FULL_BLEED
            }

            // No image, an unsized card, a surface smaller in area than 280 x 75 dp, or an image
            // with a zero dimension all give NO_IMAGE. A 200 x 100 dp surface is 20000, below
            // 21000.
            val image = item.availableImage ?: return ItemLayout.NO_IMAGE
            val notSizedYet = width == 0 || surfaceHeight == 0
            val tooSmallForImage = wdp * hdp < 280 * 75
            if (notSizedYet || tooSmallForImage) {
                return ItemLayout.NO_IMAGE
            }

            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth == 0 || imageHeight == 0) {
                return ItemLayout.NO_IMAGE
            }

            // Full bleed needs canFullBleed, an image wider than the card's dp width divided by
            // 1.3, an image height scaled to the card width above 70% of the card height, and a
            // non-graphic image or an inline video. With width 1080 px, a card 1800 px high at
            // density 3 and a 1200 x 800 image, the scaled height is 800 / 1200 * 360 = 240 dp of
            // 600 dp. That is only 40%, so the card does not go full bleed.
            val imageParentScaleWidthRestriction = imageWidth > wdp / 1.3
            val parentCardHeightDPi = (parentCardHeight / density).toInt()
            val max16_9HeightDpi = imageHeight / imageWidth.toFloat() * width / density
            val cardPercentageNeededToFit16_9 = max16_9HeightDpi / parentCardHeightDPi
            if (canFullBleed && cardPercentageNeededToFit16_9 > .7 && imageParentScaleWidthRestriction
                    && (!image.isGraphic() || item.getInlineH264VideoItem() != null)) {
                return ItemLayout.FULL_BLEED
            }

            // textHeight is the dp left below the image scaled to the full width. Continuing the
            // example with surfaceHeight 1500 px, the image is 720 px tall and (1500 - 720) / 3 =
            // 260 dp remain.
            val imageInflatedHeight = imageHeight / imageWidth.toFloat() * width
            val textHeight = ((surfaceHeight - imageInflatedHeight) / density).toInt()

            // Titles longer than 3 characters need 40 dp, and longer than 30 another 40 dp, so a
            // 40-character title needs 80 dp.
            var minTitleHeightDP = 0
            val title = item.strippedTitle
            if (title != null) {
                if (title.length > 3) {
                    minTitleHeightDP += 2 * 20
                }
                if (title.length > 30) {
                    minTitleHeightDP += 2 * 20
                }
            }

            // A wide enough landscape image goes on top when the text space exceeds the title
            // minimum, so the example gives IMAGE_TOP. Otherwise, surfaces under 180 dp high, or
            // ones where the image scaled to the surface height would be at most half the width,
            // get NO_IMAGE. Every other case gets IMAGE_RIGHT.
            if (textHeight > minTitleHeightDP && imageWidth > imageHeight && imageParentScaleWidthRestriction) {
                return ItemLayout.IMAGE_TOP
            } else if (hdp < 180 || hdp * (imageWidth / imageHeight.toFloat()) / wdp <= .5f) {
                return ItemLayout.NO_IMAGE
            }

            return ItemLayout.IMAGE_RIGHT
        }
    }

    /**
     * The card serves as its own SectionItem view.
     */
    override fun getView(): FeedItemCardView = this
}
