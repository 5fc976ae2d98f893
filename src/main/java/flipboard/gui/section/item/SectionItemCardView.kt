/*
 * Displays one feed item as a card with a title, an excerpt, an image with its caption, an
 * attribution row and flip and overflow buttons. bindItem fills the child views from a Section and
 * FeedItem. onMeasure then picks a title text size and one of the ImageLayout arrangements from
 * the space available and the image's original size. It also sets the colors, margins and overlays
 * for that arrangement and measures the children in dependency order. onLayout places the children
 * using the imageLayout stored by the last measure, so bindItem must have succeeded before the
 * first measure, because onMeasure reads the lateinit feedItem through getItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.AppResources
import app.util.getThemeColor
import app.util.setTextAndVisibility
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayoutUtils
import flipboard.gui.bindViewFromView
import flipboard.gui.bindColorFromView
import flipboard.gui.bindDimenFromView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FlipUtil
import flipboard.util.findActivity

/**
 * A layout that can show a title, excerpt, image, and image caption.
 * The size of the text will depend on the width and height of the view.
 */
class SectionItemCardView(context: Context) : BaseLayoutView(context), SectionItem {

    /**
     * Each child view is resolved through a delegate from the layout inflated in init, so none of
     * these may be read before init has run.
     */
    private val imageView: FLMediaViewGroup by bindViewFromView(AppResources.IdRes.cardImage)
    private val imageAttributionTextView: TextView by bindViewFromView(AppResources.IdRes.cardImageAttribution)
    private val titleTextView: TextView by bindViewFromView(AppResources.IdRes.cardTitle)
    private val excerptTextView: FLStaticTextView by bindViewFromView(AppResources.IdRes.cardExcerpt)
    private val buttonsContainerView: ViewGroup by bindViewFromView(AppResources.IdRes.cardButtons)
    private val flipButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.cardFlipButton)
    private val overflowButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.cardOverflowButton)
    private val attributionView: AttributionTablet by bindViewFromView(AppResources.IdRes.cardAttribution)
    /**
     * The one spacing value reused as a column gutter and as the margin that each arrangement in
     * onMeasure applies around the title, excerpt and buttons.
     */
    private val gap by bindDimenFromView(AppResources.ResIds.cardGap)
    /**
     * Read once from the theme at construction; colorTitleInverted replaces it only in FULL_BLEED,
     * where the title is drawn over the image.
     */
    private val titleColor = context.getThemeColor(AppResources.ColorIds.cardTitleColor)
    private val colorTitleInverted by bindColorFromView(AppResources.ColorRes.cardTitleInverted)
    /**
     * Created once with this card and handed to imageView.setImages on every bind, so rebinding
     * does not allocate new listeners.
     */
    private val imageClickListener = ItemClickForwarder(this)
    private val imageLongClickListener = LongClickForwarder(this)

    /**
     * Written only by onMeasure and read only by onLayout, so a layout pass always follows the
     * arrangement chosen by the most recent measure.
     */
    private var imageLayout = ImageLayout.NO_IMAGE

    /**
     * Contains the [FeedItem].  It is set in [bindItem]
     */
    private lateinit var feedItem: FeedItem

    /**
     * Indicates whether the parent requires that this view fill the space with no margins.
     */
    var mustFullBleed: Boolean = false

    /**
     * Indicates whether the parent layout is one column.
     */
    var oneUp: Boolean = false

    /**
     * Equal padding on all sides sets the content box used by both passes; clipToPadding is off
     * because the full-bleed arrangements lay the image out from 0,0, inside the padding, which
     * would otherwise be clipped.
     */
    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.sectionItemCard, this)
        val padding = resources.getDimensionPixelSize(AppResources.ResIds.cardPadding)
        setPadding(padding, padding, padding, padding)
        clipToPadding = false
    }

    /**
     * A null section or item returns before any view is touched, leaving feedItem as it was from
     * an earlier bind, or still uninitialized if there was none.
     */
    override fun bindItem(section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        feedItem = item

        // The direction derived from the item's language goes to the card and both text views, so
        // start and end gravities in onLayout follow the article's script.
        val layoutDirection = FlipUtil.getLayoutDirection(item.language)
        this.layoutDirection = layoutDirection
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection

        titleTextView.setTextAndVisibility(item.strippedTitle)

        // Falls back to the primary item's plain text when there is no stripped excerpt, and the
        // check below hides the excerpt when both are null or blank.
        var description = item.strippedExcerptText ?: item.primaryItem.plainText
        if (description?.isNotBlank() != true) {
            excerptTextView.visibility = View.GONE
        } else {
            // A non-blank metrics string is joined in front with a bullet, so metrics "12 likes"
            // and excerpt "Story" show "12 likes • Story"; null or blank metrics leave the excerpt
            // unchanged.
            SectionMetricFormatter.formatMetrics(section, item)?.run {
                if (isNotBlank()) {
                    description = "$this \u2022 $description"
                }
            }
            excerptTextView.setTextWithLanguage(description.orEmpty(), item.language)
            excerptTextView.visibility = View.VISIBLE
        }

        // Up to four croppable images are shown, falling back to the single available image when
        // none are croppable; without an image both the image and its caption are hidden.
        val image = item.availableImage
        if (image != null) {
            var images = item.getCroppableImages(4)
            if (images.isEmpty()) {
                images = listOf(image)
            }
            imageView.setImages(images, imageClickListener, imageLongClickListener)
            imageView.visibility = View.VISIBLE
            var attribution = item.imageAttribution
            attribution = attribution?.uppercase()
            imageAttributionTextView.setTextAndVisibility(attribution)
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // The flip button is shown only for items whose link can be shared; its click handler is
        // attached separately through setClickListener with component 0.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // Re-set on every bind so the overflow menu acts on the current item and section, not on
        // those captured by an earlier bind.
        overflowButton.setOnClickListener {
            FeedItemActions.showItemOverflowMenu(findActivity(), overflowButton, item, section)
        }
    }

    /**
     * Only component ids that getComponentView maps to a view get the listener; any other id is
     * dropped by the null-safe call.
     */
    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        getComponentView(component)?.setOnClickListener(onClickListener)
    }

    /**
     * Component 0 is the flip button, and every other value yields null.
     */
    fun getComponentView(component: Int): View? {
        return when (component) {
            0 -> flipButton
            else -> null
        }
    }

    override fun getView(): SectionItemCardView {
        return this
    }

    /**
     * Throws UninitializedPropertyAccessException if bindItem has never got past its null check,
     * because feedItem is lateinit; onMeasure calls this, so a measure before a successful bind
     * fails.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Reports false for every offset.
     */
    override fun isItemVisible(offset: Int): Boolean {
        return false
    }

    /**
     * The card counts as interactive exactly when the parent requires full bleed.
     */
    override fun isInteractive(): Boolean {
        return mustFullBleed
    }

    /**
     * Coordinates are relative to this view, so right and bottom are the content edges: with l 0,
     * r 400 and 16 px padding, right is 384.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        when (imageLayout) {
            // Title and buttons share the first row and y advances by the taller of the two
            // heights returned; the attribution and excerpt then stack below at full content
            // width.
            ImageLayout.NO_IMAGE -> {
                // [TITLE]        [BUTTONS]
                // [ATTRIBUTION]
                // [EXCERPT]
                var y = top + Math.max(
                    layoutHelper.layoutTop(titleTextView, top, left, right, Gravity.START),
                    layoutHelper.layoutTop(buttonsContainerView, top, left, right, Gravity.END)
                )
                y += layoutHelper.layoutTop(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }
            // The image ignores padding and starts at the card's corner; its width is the full
            // view width given to it in onMeasure.
            ImageLayout.FULL_BLEED -> {
                // [IMAGE] with, at its bottom:
                // [TITLE]
                // [ATTRIBUTION]  [BUTTONS]
                // below the image:
                //                [IMAGE CAPTION]
                // [EXCERPT]
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                // Attribution and buttons are bottom-aligned to the image's bottom edge and y
                // becomes the top of the taller one; with imageHeight 500, attribution 40 and
                // buttons 60, y is 440 and the title's bottom sits at 440.
                var y = imageHeight - Math.max(
                    layoutHelper.layoutBottom(attributionView, imageHeight, left, right, Gravity.START),
                    layoutHelper.layoutBottom(buttonsContainerView, imageHeight, left, right, Gravity.END)
                )
                layoutHelper.layoutBottom(titleTextView, y, left, right, Gravity.START)
                // The caption starts right under the image at the end edge, and the excerpt starts
                // below the caption.
                y = imageHeight + layoutHelper.layoutTop(imageAttributionTextView, imageHeight, left, right, Gravity.END)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }
            // The buttons sit inside the image, bottom-aligned at the end, over the overlay
            // foreground set in onMeasure.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                // [IMAGE] over width, with [BUTTONS] at its bottom right.
                // [TITLE]         [IMAGE CAPTION]
                // [ATTRIBUTION]   [EXCERPT]
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                layoutHelper.layoutBottom(
                    buttonsContainerView,
                    imageHeight, left, right,
                    Gravity.END
                )

                // The start column stacks the title and then the attribution below the image; y is
                // then reset to imageHeight so the end column stacks the caption and then the
                // excerpt from the same top.
                var y = imageHeight
                y += layoutHelper.layoutTop(titleTextView, imageHeight, left, right, Gravity.START)
                layoutHelper.layoutTop(attributionView, y, left, right, Gravity.START)
                y = imageHeight + layoutHelper.layoutTop(imageAttributionTextView, imageHeight, left, right, Gravity.END)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.END)
            }
            // A single vertical stack in which each layoutTop result advances y: image, caption,
            // the title and buttons row, attribution, then excerpt.
            ImageLayout.IMAGE_TOP -> {
                var y = top
                y += layoutHelper.layoutTop(imageView, y, left, right, Gravity.CENTER_HORIZONTAL)
                y += layoutHelper.layoutTop(imageAttributionTextView, y, left, right, Gravity.END)
                y += Math.max(
                    layoutHelper.layoutTop(titleTextView, y, left, right, Gravity.START),
                    layoutHelper.layoutTop(buttonsContainerView, y, left, right, Gravity.END)
                )
                y += layoutHelper.layoutTop(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.IMAGE_RIGHT -> {
                // [TITLE]        [BUTTONS]
                // [ATTRIBUTION]
                // [EXCERPT]      [IMAGE]
                //                [IMAGE CAPTION]
                var y = top + Math.max(
                    layoutHelper.layoutTop(titleTextView, top, left, right, Gravity.START),
                    layoutHelper.layoutTop(buttonsContainerView, top, left, right, Gravity.END)
                )
                y += layoutHelper.layoutTop(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
                // The image starts at the same y as the excerpt at the end edge; the TOP_RIGHT
                // exclusion set on the excerpt in onMeasure keeps its text out of the image and
                // caption area.
                y += layoutHelper.layoutTop(imageView, y, left, right, Gravity.END)
                layoutHelper.layoutTop(imageAttributionTextView, y, left, right, Gravity.END)
            }
            // The text column runs down from the top at the start edge. The image is pinned to the
            // top end, the caption to the bottom end of the content, and the buttons to the top
            // end over the image.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // [TITLE]         [IMAGE]
                // [ATTRIBUTION]
                // [EXCERPT]
                //                 caption, bottom aligned

                var y = top
                y += layoutHelper.layoutTop(titleTextView, y, left, right, Gravity.START)
                y += layoutHelper.layoutTop(attributionView, y, left, right, Gravity.START)
                layoutHelper.layoutTop(excerptTextView, y, left, right, Gravity.START)

                // Laid out from top rather than y because the image runs beside the whole text
                // column.
                layoutHelper.layoutTop(imageView, top, left, right, Gravity.END)
                layoutHelper.layoutBottom(imageAttributionTextView, bottom, left, right, Gravity.END)
                layoutHelper.layoutTop(buttonsContainerView, top, left, right, Gravity.END)
            }
        }
    }

    /**
     * The spec sizes are used whatever their mode, and they are also reported as this view's size
     * at the end, so the card always takes all the space it is offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val remainingWidth = width - paddingLeft - paddingRight
        val remainingHeight = height - paddingTop - paddingBottom
        val displayMetrics = resources.displayMetrics
        // Converted to dp so that the thresholds below mean the same on every screen density.
        val widthDp = remainingWidth / displayMetrics.density
        val heightDp = remainingHeight / displayMetrics.density
        val titleTextLength = titleTextView.text.length

        val textSize: Int
        // For example, 320 by 400 dp with an 80-character title is neither small nor large, so it
        // gets the medium size; 600 by 300 dp with a 40-character title gets the large size; a
        // height of exactly 271 dp with a wide view and a short title also falls to medium.
        if (widthDp < 300 || heightDp < 271 || titleTextLength > 100) {
            textSize = AppResources.ResIds.titleTextSizeSmall
        } else if (widthDp > 500 && heightDp > 271 && titleTextLength < 60) {
            textSize = AppResources.ResIds.titleTextSizeLarge
        } else {
            textSize = AppResources.ResIds.titleTextSizeMedium
        }
        // The dimension resource is already in pixels, so it is applied in pixel units to avoid
        // scaling it twice.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(textSize).toFloat())

        val image = getItem().availableImage
        // NO_IMAGE is chosen when there is no content space, no image, or a non-positive original
        // size, which also keeps the ratio computations below from dividing by zero.
        imageLayout = if (remainingWidth <= 0 || remainingHeight <= 0
            || image == null || image.original_width <= 0 || image.original_height <= 0
        ) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
        } else {
            val imageWidth = image.original_width.toFloat()
            val imageHeight = image.original_height.toFloat()
            // Height left over if the image were scaled to the full content width: with content
            // 600 by 900 and an image 1200 by 800, the scaled height is 400, leaving 500 px, which
            // is 250 dp at density 2.
            val remainingVerticalSpace = remainingHeight - image.original_height * remainingWidth / imageWidth
            val verticalSpaceDp = remainingVerticalSpace / displayMetrics.density
            val verticalSpaceAmple = verticalSpaceDp > 240

            // Compares the content box's aspect ratio with the image's aspect ratio: for content
            // 600 by 900 (0.667) and an image of ratio 1.5, the quotient is 0.44, so the space is
            // not tight; the image goes beside the text once the box is more than twice as wide,
            // relative to the image.
            val horizontalSpaceTight = remainingWidth.toFloat() / remainingHeight / (imageWidth / imageHeight) > 2
            // True for landscape images whose original width exceeds a third of the content width;
            // the 1200-wide image above passes against 200, and with 250 dp spare it would get
            // IMAGE_TOP.
            val oddPhotoAspectRatio = image.original_width > image.original_height && imageWidth > remainingWidth / 3f
            if (verticalSpaceAmple && oddPhotoAspectRatio) {
                ImageLayout.IMAGE_TOP
            } else if (horizontalSpaceTight) {
                ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                ImageLayout.IMAGE_RIGHT
            }
        }

        // Reset margins; each layout sets the ones it needs.
        titleTextView.getMarginLayoutParams().setMargins(0, 0, 0, 0)
        excerptTextView.getMarginLayoutParams().setMargins(0, 0, 0, 0)
        buttonsContainerView.getMarginLayoutParams().setMargins(0, 0, 0, 0)
        // Each branch first sets the overlay, attribution inversion, button styling and title
        // color for its arrangement, then measures the children so that each later child is given
        // the size left over by the earlier ones.
        when (imageLayout) {
            // The buttons are measured first so that the title's width excludes them; the excerpt
            // then gets the height below the taller item in that row plus the attribution.
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                FlipUtil.updateLikeView(flipButton, false, false)
                FlipUtil.updateLikeView(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                MarginLayoutUtils.setMargins(buttonsContainerView.getMarginLayoutParams(), gap, 0, 0, 0)
                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, layoutHelper.widthUsed(buttonsContainerView), heightMeasureSpec, 0)
                measureChildFor(attributionView, widthMeasureSpec, heightMeasureSpec)
                var excerptVerticalUsed = Math.max(
                    layoutHelper.heightOf(buttonsContainerView),
                    layoutHelper.heightOf(titleTextView)
                )
                excerptVerticalUsed += layoutHelper.heightOf(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, excerptVerticalUsed)
            }
            // The image is measured at the full view width, not the content width, because it is
            // laid out from the card's corner, and it may take up to four fifths of the height:
            // 800 px of a 1000 px card.
            ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.cardImageOverlay))
                attributionView.setInverted(true)
                FlipUtil.updateLikeView(flipButton, true, false)
                FlipUtil.updateLikeView(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                excerptTextView.getMarginLayoutParams().topMargin = gap
                MarginLayoutUtils.setMargins(buttonsContainerView.getMarginLayoutParams(), gap, 0, 0, gap)

                layoutHelper.measureView(imageView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height * 4 / 5, MeasureSpec.AT_MOST))
                measureChildFor(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                // The excerpt gets what remains below the image and caption, minus the bottom
                // padding, since the image area counted no top padding.
                val topVerticalUsed = layoutHelper.heightOf(imageView) + layoutHelper.heightOf(imageAttributionTextView)
                layoutHelper.measureRemaining(excerptTextView,
                    MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
                    0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    topVerticalUsed + this.paddingBottom)
                // The buttons are measured before the attribution so that the attribution's width
                // leaves room for them in the row at the image's bottom; the title then spans the
                // full width.
                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, layoutHelper.widthUsed(buttonsContainerView), heightMeasureSpec, 0)
                measureChildFor(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.cardImageOverlay))
                attributionView.setInverted(false)
                FlipUtil.updateLikeView(flipButton, true, false)
                FlipUtil.updateLikeView(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                titleTextView.getMarginLayoutParams().topMargin = gap
                excerptTextView.getMarginLayoutParams().topMargin = gap
                buttonsContainerView.getMarginLayoutParams().bottomMargin = gap

                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Image caption and excerpt can consume no more than the portion of the card below the image.
                val textColumnWidthMeasureSpec = MeasureSpec.makeMeasureSpec((remainingWidth - gap) / 2, MeasureSpec.EXACTLY)
                layoutHelper.measureView(attributionView, textColumnWidthMeasureSpec, heightMeasureSpec)
                var columnHeightSoFar = 0
                columnHeightSoFar += layoutHelper.heightOf(attributionView) // NOTE! Hard coded zero margins.
                layoutHelper.measureRemaining(titleTextView, textColumnWidthMeasureSpec, 0, heightMeasureSpec, columnHeightSoFar)
                columnHeightSoFar += layoutHelper.heightOf(titleTextView)
                // The image is measured last at full view width, with the height left after the
                // attribution and title column, so longer text shrinks the image.
                layoutHelper.measureRemaining(imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, heightMeasureSpec, columnHeightSoFar)

                // Caption and excerpt are both limited to the height below the image minus the
                // bottom padding, and the excerpt gets only what the caption leaves.
                val excerptHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height - layoutHelper.heightOf(imageView) - paddingBottom, MeasureSpec.AT_MOST)
                layoutHelper.measureView(imageAttributionTextView, textColumnWidthMeasureSpec, excerptHeightMeasureSpec)
                layoutHelper.measureRemaining(excerptTextView, textColumnWidthMeasureSpec, 0, excerptHeightMeasureSpec, layoutHelper.heightOf(imageAttributionTextView))
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                FlipUtil.updateLikeView(flipButton, false, false)
                FlipUtil.updateLikeView(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                titleTextView.getMarginLayoutParams().topMargin = gap
                MarginLayoutUtils.setMargins(buttonsContainerView.getMarginLayoutParams(), gap, gap, 0, 0)

                // Image can have up to 3/5 of the height.
                layoutHelper.measureView(imageView,
                    MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(remainingHeight * 3 / 5, MeasureSpec.AT_MOST))
                measureChildFor(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // y sums the vertical space already used by the image, caption, attribution and
                // then the taller of the title and buttons, so the excerpt gets the rest; this sum
                // does not depend on the order in which onLayout stacks these views.
                var y = layoutHelper.heightOf(imageView) + layoutHelper.heightOf(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += layoutHelper.heightOf(attributionView)
                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView,
                    widthMeasureSpec,
                    layoutHelper.widthUsed(buttonsContainerView),
                    heightMeasureSpec,
                    y)

                y += Math.max(
                    layoutHelper.heightOf(buttonsContainerView),
                    layoutHelper.heightOf(titleTextView)
                )
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                FlipUtil.updateLikeView(flipButton, false, false)
                FlipUtil.updateLikeView(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                MarginLayoutUtils.setMargins(buttonsContainerView.getMarginLayoutParams(), gap, 0, 0, 0)

                // The buttons and attribution are measured first: the buttons' width narrows the
                // title, and the attribution's height starts the running y.
                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildFor(attributionView, widthMeasureSpec, heightMeasureSpec)

                var y = layoutHelper.heightOf(attributionView)
                measureChildWithMargins(titleTextView,
                    widthMeasureSpec,
                    layoutHelper.widthUsed(buttonsContainerView),
                    heightMeasureSpec,
                    y)

                y += Math.max(layoutHelper.heightOf(buttonsContainerView), layoutHelper.heightOf(titleTextView))

                // Image can have up to 1/2 of the right side and up to the bottom.
                var width = (remainingWidth - gap) / 2
                var height = remainingHeight - y
                // The non-null assertion relies on the NO_IMAGE check above, which already routed
                // a null image away from this branch.
                val preferAspectRatio = image!!.aspectRatio()
                // When the image is relatively wider than the half-width box, the width is the
                // limit and the height follows: a 290 by 400 box (0.725) and an image of ratio 1.5
                // give a height of 193.
                if (preferAspectRatio >= width.toFloat() / height) {
                    height = (width / preferAspectRatio).toInt()
                } else {
                    // Otherwise height is the limit and width follows. Example: height 100, ratio
                    // 0.5 give width 50, below IMAGE_MIN_WIDTH, so the image and its
                    // caption are hidden.
                    width = (height * preferAspectRatio).toInt()
                    if (width < IMAGE_MIN_WIDTH) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                layoutHelper.measureView(imageView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

                // The horizontal space taken by the image bounds both the caption width and the
                // width of the excerpt exclusion below.
                val maxRight = layoutHelper.widthUsed(imageView)
                height = layoutHelper.heightOf(imageView)
                layoutHelper.measureRemaining(imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(maxRight, MeasureSpec.AT_MOST),
                    0,
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST),
                    y + height)

                // Keep the excerpt clear of the image and its caption in the upper right.
                excerptTextView.setExclusion(
                    FLStaticTextView.Corner.TOP_RIGHT,
                    remainingWidth - (gap + maxRight),
                    height + layoutHelper.heightOf(imageAttributionTextView))
                // The excerpt is measured at full content width below y, relying on the exclusion
                // to wrap its text around the image.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            // Uses the image overlay and the button styling on the image because the buttons are
            // laid out over the image's top corner.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.cardImageOverlay))
                attributionView.setInverted(false)
                FlipUtil.updateLikeView(flipButton, true, false)
                FlipUtil.updateLikeView(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                MarginLayoutUtils.setMargins(buttonsContainerView.getMarginLayoutParams(), 0, gap, gap, 0)

                measureChildFor(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Image and its caption can consume up to half the width and the available height.
                val imageSpecW = MeasureSpec.makeMeasureSpec((remainingWidth - gap) / 2, MeasureSpec.AT_MOST)
                val imageSpecH = MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST)
                // The caption is measured first at half width so that the image's height can leave
                // room for it, then measured again at the image's actual width so that it never
                // extends past the image.
                layoutHelper.measureView(imageAttributionTextView, imageSpecW, imageSpecH)
                layoutHelper.measureRemaining(imageView, imageSpecW, 0, imageSpecH, layoutHelper.heightOf(imageAttributionTextView))
                val maxRight = layoutHelper.widthUsed(imageView)
                layoutHelper.measureView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(maxRight, MeasureSpec.AT_MOST), imageSpecH)

                // All text is to the left of the image.
                val textAreaWidth = maxRight + gap
                // Passing textAreaWidth as width used leaves each text view the content width
                // minus the image and gap, and the running y stacks attribution, title and
                // excerpt.
                measureChildWithMargins(attributionView, widthMeasureSpec, textAreaWidth, heightMeasureSpec, 0)
                val y = layoutHelper.heightOf(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, textAreaWidth, heightMeasureSpec, y)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, textAreaWidth, heightMeasureSpec, y + layoutHelper.heightOf(titleTextView))
            }
        }

        // The measured size is the spec sizes taken above, not a size derived from the children.
        setMeasuredDimension(width, height)
    }

    /**
     * The cast throws ClassCastException if a child's layout params are not margin params, so
     * every child that onMeasure adjusts must come from a layout that supplies them.
     */
    private fun View.getMarginLayoutParams(): MarginLayoutParams {
        return layoutParams as MarginLayoutParams
    }

    /**
     * Chosen in onMeasure from the available space and the image's original size, then read back
     * by onLayout to place the children.
     */
    private enum class ImageLayout {
        /** No image is to be shown.  */
        NO_IMAGE,
        /** The image will appear over the full width of the card.  */
        FULL_BLEED,
        /** The image will appear over the full width of the card in a one-column layout.  */
        FULL_BLEED_ONE_UP,
        /** The image will appear at the top of the card.  */
        IMAGE_TOP,
        /** The image will appear on the right, below the title.  */
        IMAGE_RIGHT,
        /** The image will appear on the right, beside all of the text.  */
        IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * IMAGE_MIN_WIDTH is compared with a pixel width computed in onMeasure and is not scaled by
     * screen density.
     */
    companion object {

        /** Images in [ImageLayout.IMAGE_RIGHT] narrower than this, in pixels, are hidden.  */
        private const val IMAGE_MIN_WIDTH = 120
    }

}
