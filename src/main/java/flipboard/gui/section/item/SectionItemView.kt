/*
 * Shows one feed item in a section as a card: bindItem fills the title, excerpt, attribution,
 * inline video or images, video icon with duration, and the section actions button with its click
 * handling. On every measure pass onMeasure picks full-bleed or image-top from the width it gets,
 * calls setLayout to restyle margins, colors, fonts and visibilities, then measures children so
 * the attribution and title keep their space. onLayout reads the style stored by that pass and
 * places the media at the top and the attribution at the bottom. allowAutoPlay must be set before
 * bindItem for video to be chosen.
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
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindViewFromView
import flipboard.gui.bindDimenFromView
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.board.showBoardBottomSheet
import flipboard.gui.board.showBoardOptionsSheet
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.item.SectionItemView.LayoutStyle.FULL_BLEED
import flipboard.gui.section.item.SectionItemView.LayoutStyle.IMAGE_TOP
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FtvVideoHelper
import flipboard.util.SocialActions
import flipboard.util.findActivity
import app.util.DisplayUtil
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility
import app.AppResources.ColorIds
import app.AppResources.ColorRes
import app.AppResources.DrawableResIds
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.ResIds
import app.AppResources.StringRes

class SectionItemView(context: Context) : BaseLayoutView(context), SectionItem {

    private val titleView: TextView by bindViewFromView(IdRes.section_item_title)

    private val excerptView: FLStaticTextView by bindViewFromView(IdRes.section_item_excerpt)

    private val imageView: FLMediaViewGroup by bindViewFromView(IdRes.section_item_image)

    private val videoView: FLFlippableVideoView by bindViewFromView(IdRes.section_item_video)

    private val videoIconView: ImageView by bindViewFromView(IdRes.section_item_video_icon)

    private val playbackDurationTextView: TextView by bindViewFromView(IdRes.section_item_playback_duration)

    private val smallAttributionView: AttributionSmall by bindViewFromView(IdRes.section_item_attribution)

    private val sectionActionsButton: ImageView by bindViewFromView(IdRes.section_item_actions_button)

    private val margin by bindDimenFromView(ResIds.section_item_margin)

    /**
     * Reads true only when the stored flag is set and FtvVideoHelper.shouldAutoplayVideo() also
     * returns true. bindItem reads it to choose video over images.
     */
    var allowAutoPlay = false
        get() = field && FtvVideoHelper.shouldAutoplayVideo()

    /**
     * Only one of the conditions setLayout checks before showing the actions button; it also needs
     * full-bleed style and a suitable section.
     */
    var allowShowingSectionActionsButton = false

    /**
     * Returns the video view only while it is VISIBLE, otherwise the image group even when that is
     * GONE. It therefore depends on the visibilities bindItem last set.
     */
    private val imageOrVideoView: View
        get() {
            return when (videoView.visibility) {
                View.VISIBLE -> videoView
                else -> imageView
            }
        }

    private var section: Section? = null
    private lateinit var item: FeedItem
    private var useCroppableImages = false
    private val clickListener = ItemClickForwarder(this)
    private val longClickListener = ItemLongClickForwarder(this)
    /**
     * Written by setLayout during onMeasure and read by onLayout, so layout always follows the
     * style from the latest measure pass.
     */
    private var layoutStyle = IMAGE_TOP

    init {
        View.inflate(context, LayoutRes.section_item, this)
    }

    /**
     * Change a condensed item view between image-above and full-bleed styles
     */
    private fun setLayout(value: LayoutStyle) {
        layoutStyle = value
        val isFullBleed = value === FULL_BLEED

        // A GONE attribution is left as it is; only a shown one switches to the inverted look over
        // the full-bleed media.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(isFullBleed)
        }

        (imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Inside this apply block, setBackgroundColor and background act on this card view,
            // while setMargins acts on the media's layout params.
            if (isFullBleed) {
                if (imageOrVideoView.visibility == View.GONE) {
                    // With no image or video shown, the full-bleed card gets a solid background
                    // color instead.
                    setBackgroundColor(context.getColorCompat(ColorRes.full_bleed_background))
                } else {
                    background = null
                    // Both media views get their overlay, so whichever one is visible is covered.
                    imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes.full_bleed_image_foreground, null))
                    videoView.foreground = ResourcesCompat.getDrawable(resources, ColorRes.full_bleed_video_foreground, null)
                }

                // Full-bleed media runs to all four edges; image-top media is inset on the left,
                // top and right, with nothing at the bottom.
                setMargins(0, 0, 0, 0)
            } else {
                background = null
                setMargins(margin, margin, margin, 0)
            }
        }

        (playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            if (isFullBleed) {
                // The duration label keeps a right margin in both styles and also gets a bottom
                // margin in image-top style.
                setMargins(0, 0, margin, 0)
            } else {
                setMargins(0, 0, margin, margin)
            }
        }

        val section = this.section
        // The button shows only in full-bleed style, for a bound section that is a board, a
        // dynamic feed, or editable by the current user.
        val shouldShowSectionActionsButton = allowShowingSectionActionsButton &&
                isFullBleed &&
                section != null &&
                (section.isBoard || section.meta.dynamicFeed || section.canEditBy(FlipboardManager.instance.user))

        sectionActionsButton.visibility = if (shouldShowSectionActionsButton) View.VISIBLE else View.GONE

        // Full-bleed titles use a fixed color and the bold serif face; image-top titles use the
        // theme color and the bold face.
        titleView.setTextColor(if (isFullBleed) context.getColorCompat(ColorRes.full_bleed_title_text) else context.getThemeColor(ColorIds.itemTitleColor))
        titleView.typeface = if (isFullBleed) FlipboardManager.instance.boldSerifTypeface else FlipboardManager.instance.boldTypeface

        val textSize = resources.getDimensionPixelSize(if (isFullBleed) ResIds.section_item_title_size_full_bleed else ResIds.section_item_title_size)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

        // onMeasure calls setLayout on every pass, so this and the IMAGE_TOP branch there settle
        // the excerpt's visibility after bindItem has set it.
        excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // With a null section or item the call returns at once and the earlier binding stays in
        // place.
        if (section == null || item == null) return
        this@SectionItemView.section = section
        this@SectionItemView.item = item

        smallAttributionView.apply {
            bind(section, item)
            // Only show the attribution if there is something to show
            visibility = if (hasVisibleContent()) View.VISIBLE else View.GONE
            // Tapping the attribution opens the comments for this item in its section.
            setOnClickListener {
                SocialActions.openComments(item, section, findActivity(), "layout_button", false)
            }
        }

        val strippedTitle = item.strippedTitle
        // A null or blank stripped title hides the title view.
        if (!strippedTitle.isNullOrBlank()) {
            titleView.text = strippedTitle
            if (item.isStoryboardSection()) {
                titleView.typeface = FlipboardManager.instance.storyboardTypeface
            }
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val strippedExcerptText = item.strippedExcerptText
        // The excerpt is set together with the item's language, and a blank excerpt hides the
        // view.
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setTextWithLanguage(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        val inlineVideoItem = item.getInlineH264VideoItem()
        // Video is used only when the item has an inline H.264 video and autoplay is allowed;
        // otherwise the image path below runs.
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is used when present, otherwise the full H.264 URL.
            videoView.setVideoUrl(inlineVideoItem.videoClipURL ?: inlineVideoItem.h264URL)

            // If the video reports a zero width or height, the available image's original size is
            // used; with no image, no dimensions are set.
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setVideoDimensions(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }

            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            val imageItem = item.availableImage
            // Without an available image the image group is hidden, so imageOrVideoView then
            // reports a GONE view.
            if (imageItem != null) {
                imageView.visibility = View.VISIBLE
                val imageItems: List<Image> = if (useCroppableImages) {
                    item.getCroppableImages(4)
                } else {
                    listOf(imageItem)
                }
                // setImages is skipped for an empty list.
                if (imageItems.isNotEmpty()) {
                    imageView.setImages(imageItems, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        (item.getInlineH264OrYoutubeVideoItem() ?: item.takeIf { it.isVideo() })?.let { video ->
            videoIconView.visibility = View.VISIBLE
            // Only a positive duration is formatted, for example 125 seconds becomes a
            // minutes:seconds string; zero or a negative value passes null.
            val durationSec = video.duration.takeIf { it > 0 }?.let { DateUtils.formatElapsedTime(it) }
            playbackDurationTextView.setTextAndVisibility(durationSec)
        } ?: run {
            // Items that are neither inline nor YouTube video and not flagged as video show no
            // play icon or duration.
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // Boards other than the root board get the board icon; every other section, the root board
        // included, gets the section icon.
        val drawableId = if (section.isBoard && !section.isRootBoard) {
            // Board feeds other than the root board get their own icon
            DrawableResIds.board_actions
        } else {
            DrawableResIds.section_actions
        }
        sectionActionsButton.setImageResource(drawableId)
        // Branch order matters: dynamic feed wins first, and isRootBoard is tested before isBoard
        // so the root board gets the options sheet. A section that matches no branch gets no
        // action on tap.
        sectionActionsButton.setOnClickListener { v ->
            when {
                section.meta.dynamicFeed -> {
                    val menu = OverflowMenu(context, v)
                    menu.addItem(StringRes.opt_out_carousel) { FavoritesManager.optOutCarousel(section) }
                    menu.show()
                }

                section.isMagazine -> {
                    val activity = findActivity()
                    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
                    BoardMagazineActions.showMagazineSettingsMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                }

                section.isRootBoard -> {
                    val activity = findActivity()
                    showBoardOptionsSheet(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }

                section.isBoard -> {
                    val activity = findActivity()
                    showBoardBottomSheet(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The view always takes the full size its parent offers, whatever the measure spec mode.
        setMeasuredDimension(parentWidth, parentHeight)

        val screenWidth = DisplayUtil.getScreenWidth()
        // full-bleed if it takes up more than half the screen
        val layout = if (parentWidth > screenWidth / 2) FULL_BLEED else IMAGE_TOP
        // Runs before any child is measured because it changes the margins and visibilities that
        // measuring uses.
        setLayout(layout)

        videoIconView.measureWithinParent(widthMeasureSpec, heightMeasureSpec)
        smallAttributionView.measureWithinParent(widthMeasureSpec, heightMeasureSpec)
        // The attribution height is measured first and used below so the title never overlaps it.
        val attrHeight = smallAttributionView.heightWithMargins()
        when (layout) {
            FULL_BLEED -> {
                sectionActionsButton.measureWithinParent(widthMeasureSpec, heightMeasureSpec)
                // Full-bleed media is measured against the whole card, since the text is drawn
                // over it.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)

                // Has to follow measuring both the icon and the media, because it compares their
                // measured sizes.
                hideVideoIconIfSmall()

                playbackDurationTextView.measureWithinParent(widthMeasureSpec, heightMeasureSpec)

                val durationWidth = playbackDurationTextView.widthWithMargins()
                // The title loses the duration's width and the attribution's height, so it sits
                // beside the duration and above the attribution.
                measureChildWithMargins(titleView, widthMeasureSpec, durationWidth, heightMeasureSpec, attrHeight)
            }

            IMAGE_TOP -> {
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    titleView.maxLines = 2
                    // The title is measured before the media so the media gets only what remains:
                    // in a 400 px card with a 40 px attribution and a 60 px title, the media is
                    // limited to 300 px.
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attrHeight)
                    val currentTextHeight = attrHeight + titleView.heightWithMargins()

                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, currentTextHeight)

                    hideVideoIconIfSmall()

                    playbackDurationTextView.measureWithinParent(widthMeasureSpec, heightMeasureSpec)
                    // Once media is shown in image-top style the excerpt is hidden, whatever
                    // bindItem decided.
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attrHeight)
                    val currentTextHeight = attrHeight + titleView.heightWithMargins()
                    playbackDurationTextView.visibility = View.GONE

                    excerptView.visibility = View.VISIBLE
                    // Without media, the excerpt fills the height left below the title and above
                    // the attribution.
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentTextHeight)
                }
            }
        }
    }

    private fun hideVideoIconIfSmall() {
        if (videoIconView.visibility != View.GONE) {
            // Hide the play button when it would cover most of the media
            val playButtonSize = 0.8f
            val videoWidth = imageOrVideoView.measuredWidth
            val videoHeight = imageOrVideoView.measuredHeight
            val buttonWidth = videoIconView.measuredWidth
            val buttonHeight = videoIconView.measuredHeight
            // For example, with 100 by 100 px media a 90 px wide icon exceeds 80 px and is hidden;
            // a 70 by 70 px icon stays.
            if (buttonWidth > videoWidth * playButtonSize || buttonHeight > videoHeight * playButtonSize) {
                videoIconView.visibility = View.GONE
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val width = r - l
        val height = b - t

        // The value returned for the media, plus the top padding, becomes the top at which the
        // image-top title starts.
        val currentTop = layoutChildFromTop(
            imageOrVideoView,
            paddingTop,
            paddingLeft,
            width,
            Gravity.LEFT
        ) + paddingTop

        // Uses the media's final bounds, so it has to run after the media is laid out.
        layoutChildInBounds(
            videoIconView,
            imageOrVideoView.left,
            imageOrVideoView.top,
            imageOrVideoView.right,
            imageOrVideoView.bottom
        )

        // Layout the attribution and get the remaining vertical space for the next element
        val currentBottom = height - layoutChildFromBottom(
            smallAttributionView,
            height,
            paddingLeft,
            width,
            Gravity.LEFT
        )

        // Uses the style stored by the last onMeasure, not the current width.
        when (layoutStyle) {
            FULL_BLEED -> {
                // The actions button sits at the top right, over the full-bleed media.
                layoutChildFromRight(
                    sectionActionsButton,
                    width,
                    paddingTop,
                    height,
                    Gravity.TOP
                )
                // The title and duration share the same bottom edge just above the attribution,
                // the title aligned left and the duration right.
                layoutChildFromBottom(
                    titleView,
                    currentBottom,
                    paddingLeft,
                    width,
                    Gravity.LEFT
                )
                layoutChildFromBottom(
                    playbackDurationTextView,
                    currentBottom,
                    paddingLeft,
                    width,
                    Gravity.RIGHT
                )
            }

            IMAGE_TOP -> {
                // In image-top style the duration sits at the bottom end corner of the media.
                layoutChildFromBottom(
                    playbackDurationTextView,
                    imageOrVideoView.bottom,
                    imageOrVideoView.left,
                    imageOrVideoView.right,
                    Gravity.END
                )
                layoutChildFromTop(
                    titleView,
                    currentTop,
                    paddingLeft,
                    width,
                    Gravity.LEFT
                )
                // Starts at the title's bottom, so the title has to be laid out first.
                layoutChildFromTop(
                    excerptView,
                    titleView.bottom,
                    paddingLeft,
                    width,
                    Gravity.LEFT
                )
            }
        }
    }

    enum class LayoutStyle {
        IMAGE_TOP, FULL_BLEED
    }

    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        getComponentView(component)?.setOnClickListener(onClickListener)
    }

    override fun isInteractive() = false

    override fun isItemVisible(offset: Int) = false

    fun getComponentView(component: Int): View? = null

    /**
     * Throws if bindItem has never run with a non-null section and item, because item is lateinit.
     */
    override fun getItem() = item

    override fun getView() = this
}
