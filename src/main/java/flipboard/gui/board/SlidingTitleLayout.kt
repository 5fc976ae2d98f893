/*
 * Shows a horizontal strip of titles that follows a ViewPager's scrolling, with a decor bar under
 * the current title. setElements builds one item view per title: text, image or image badge.
 * setPager registers a listener that feeds each scroll offset into updateTitleStrip.
 * updateTitleStrip scrolls the strip, stretches the decor bar and blends each item's selected
 * color. updateBoardCreatorPage separately scales, fades and shifts the strip for a second
 * transition. onLayout replays the last values of both calls so the effects stay in place after
 * sizes change.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.res.R
import app.util.DisplayUtil
import app.util.RecycleBin
import app.util.getThemeColor
import app.util.lerp
import app.events.AdSubscriber
import app.util.setTextAndVisibility
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimenFromView
import flipboard.model.Image
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import flipboard.util.bindToView
import java.time.LocalDate
import java.time.Month

/**
 * A view with text items that slides itself as a [ViewPager]'s page is scrolled.
 */
class SlidingTitleLayout constructor(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {

    /**
     * Width of an image title is this height times the image's aspectRatio().
     */
    private val imageHeight: Int by bindDimenFromView(R.dimen.sliding_title_image_height)

    /**
     * Must run before the property initializers below, because they look up child views of this
     * inflated layout in declaration order.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.sliding_title_layout, this)
    }

    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.sliding_title_item_spacing)
    private val startMargin = resources.getDimensionPixelSize(R.dimen.sliding_title_start_margin)
    private val stripBackground = findViewById<View>(R.id.sliding_title_strip_background)
    private val stripScrollView = findViewById<View>(R.id.sliding_title_strip_scroll_view)
    internal val stripContainer = findViewById<ViewGroup>(R.id.sliding_title_strip_container)
    private val bottomLine = findViewById<View>(R.id.sliding_title_strip_bottom_line)
    internal lateinit var viewPager: ViewPager
    /**
     * The last page position and offset are cached so onLayout can replay them once child widths
     * are known.
     */
    private var currentPosition = 0
    private var positionOffset = 0f
    /**
     * lastChildWidth and lastTitleWidth come from the second-to-last strip child in onLayout and
     * stay 0 until a layout has happened.
     */
    private var lastTitleWidth = 0f
    private var lastChildWidth = 0f

    private val decorView: View

    init {
        decorView = findViewById(R.id.sliding_title_strip_decor)

        // The background is a drawable in June and a plain color in every other month, chosen once
        // when the view is constructed.
        val date = LocalDate.now()
        val decorRes = if (date.month == Month.JUNE) R.drawable.sliding_title_decor_june else R.color.sliding_title_decor
        decorView.setBackgroundResource(decorRes)

        // Lines the decor bar up with the first title, which also gets startMargin as its left
        // margin.
        val marginLayoutParams = decorView.layoutParams as MarginLayoutParams
        marginLayoutParams.marginStart = startMargin
        decorView.layoutParams = marginLayoutParams
        // With the pivot at the left edge, scaling in updateTitleStrip stretches the bar rightward
        // from the title's start.
        decorView.pivotX = 0f
    }

    /**
     * Pool keyed by class; only TextTitleItems are put in it and taken from it by setElements.
     */
    private val recycledViewPool = RecycleBin<Class<*>>(1, 10)
    private val titleItems = mutableListOf<TitleItem>()
    private var elements: TitleElements = EmptySlidingTitleSource()
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            updateTitleStrip(position, positionOffset)
        }
    }
    /**
     * Relies on strip child i matching pager page i, which holds because setElements adds one
     * child per title in order.
     */
    private val titleClickListener = View.OnClickListener { view ->
        viewPager.currentItem = stripContainer.indexOfChild(view)
    }
    /**
     * Last arguments to updateBoardCreatorPage, kept so onLayout can apply them again.
     */
    private var scrollPosition = 0f
    private var finalScale = 0f
    private var finalTranslateX = 0f

    internal fun updateTitleStrip(position: Int, positionOffset: Float) {
        currentPosition = position
        this.positionOffset = positionOffset

        val childCount = stripContainer.childCount
        // Covers an empty strip or a pager position beyond the titles; position and offset are
        // still stored above so a later layout can apply them.
        if (childCount == 0 || position < 0 || position >= childCount) {
            return
        }

        val currentChild = stripContainer.getChildAt(position)

        // Subtracting startMargin keeps the current title at the margin once the scroll view
        // scrolls to it.
        val titleLeft = currentChild.left - startMargin
        var targetWidth = currentChild.width.toFloat()
        val nextPosition = position + 1
        val scrollX = if (nextPosition < childCount) {
            val nextChild = stripContainer.getChildAt(nextPosition)
            // Moves the scroll and the decor width part way toward the next title. If the next
            // title is full width, the decor uses lastChildWidth instead of that title's width.
            targetWidth = if (elements.isFullWidth(nextPosition)) lastChildWidth else lerp(positionOffset, targetWidth, nextChild.width.toFloat())
            lerp(positionOffset, titleLeft.toFloat(), (nextChild.left - startMargin).toFloat()).toInt()
        } else {
            targetWidth = lastChildWidth
            titleLeft
        }

        stripScrollView.scrollTo(scrollX, 0)
        val width = decorView.measuredWidth
        // Scales the decor's measured width to the target, for example target 150 and measured 100
        // give scaleX 1.5; before measurement it stays at 1.
        decorView.scaleX = if (width == 0) 1f else targetWidth / width

        // Example: at position 2 with offset 0.3, item 2 gets progress 0.7, item 3 gets 0.3 and
        // every other item gets 0. Pinned items always get 0 here.
        titleItems.forEachIndexed { i, titleItem ->
            val progress = if (elements.isPinned(i)) {
                0f
            } else {
                when (i) {
                    position -> 1f - positionOffset
                    nextPosition -> positionOffset
                    else -> 0f
                }
            }
            titleItem.setProgress(progress)
        }
    }

    /**
     * scrollPosition at or below 0 shifts the strip sideways by that fraction of its width. From 0
     * through 1 it fades the background and line, shrinks the strip toward the final scale and
     * slides it and the decor. Values above 1 change nothing.
     */
    fun updateBoardCreatorPage(scrollPosition: Float, finalScaleOnBoardCreatorPage: Float, finalTranslateXOnBoardCreatorPage: Float) {
        this.scrollPosition = scrollPosition
        finalScale = finalScaleOnBoardCreatorPage
        finalTranslateX = finalTranslateXOnBoardCreatorPage
        if (scrollPosition <= 0f) {
            stripBackground.alpha = 1f
            bottomLine.alpha = 1f

            stripScrollView.scaleX = 1f
            stripScrollView.scaleY = 1f
            // scrollPosition is 0 or negative here, so -0.5 with a width of 1000 moves the strip
            // 500 px to the right.
            stripScrollView.translationX = -scrollPosition * stripScrollView.width

            stripScrollView.visibility = View.VISIBLE
            decorView.translationX = 0f
        } else if (0 < scrollPosition && scrollPosition <= 1f) {
            if (scrollPosition <= 0.5f) {
                // Fades out over the first half: 0 gives alpha 1, 0.25 gives 0.5 and 0.5 gives 0.
                val alpha = (0.5f - scrollPosition) / 0.5f
                stripBackground.alpha = alpha
                bottomLine.alpha = alpha
            }

            val scale = lerp(scrollPosition, 1f, finalScaleOnBoardCreatorPage)
            // A left pivot keeps the strip's start edge fixed while it shrinks.
            stripScrollView.pivotX = 0f
            stripScrollView.scaleX = scale
            stripScrollView.scaleY = scale

            stripScrollView.translationX = finalTranslateXOnBoardCreatorPage * scrollPosition

            // Hides the strip once the transition is essentially complete.
            stripScrollView.visibility = if (scrollPosition >= 0.999f) View.INVISIBLE else View.VISIBLE

            // Slides the decor left by up to one title width plus spacing at scrollPosition 1.
            decorView.translationX = -scrollPosition * lastTitleWidth
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // viewPager is lateinit and may not be set yet when the view attaches.
        if (this::viewPager.isInitialized) {
            updateTitleStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Reads the second-to-last child. ViewGroup.getChildAt returns null when fewer than two
        // children exist, so the widths keep their old values.
        stripContainer.getChildAt(stripContainer.childCount - 2)?.let {
            lastChildWidth = it.width.toFloat()
            lastTitleWidth = lastChildWidth + itemSpacing
        }

        // Update the values for the current position.
        updateTitleStrip(currentPosition, positionOffset)
        // Re-applies the board-creator transform because the strip's width, used for the
        // translation, may have changed.
        updateBoardCreatorPage(scrollPosition, finalScale, finalTranslateX)
    }

    /**
     * Requires setPager to have been called first, because viewPager.currentItem is read below.
     */
    fun setElements(elements: TitleElements) {
        stripContainer.removeAllViews()

        // Only text items are pooled for reuse. Image and composite items are built fresh on every
        // call.
        titleItems.forEach {
            if (it is TextTitleItem) {
                recycledViewPool.add(it.javaClass, it)
            }
        }
        titleItems.clear()
        lastTitleWidth = 0f

        val currentPositionForPending = viewPager.currentItem
        // A text title is stretched to this width only when it is marked full width and its
        // measured text fits within it.
        val maxWidth = DisplayUtil.getScreenWidth() - startMargin

        val count = elements.getTitleCount()
        for (i in 0 until count) {
            val title = elements.getTitle(i)
            val image = elements.getImage(i)
            val imageBadge = elements.getSecondaryImage(i)
            var layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT
            val titleItem = when {
                image != null -> {
                    ImageTitleItem(context, stripContainer, titleClickListener).apply {
                        bind(title, image)
                        // For example, an image height of 40 px and an aspect ratio of 2.5 give a
                        // 100 px wide item.
                        layoutWidth = (imageHeight * image.aspectRatio()).toInt()
                    }
                }
                imageBadge != null -> {
                    CompositeTitleItem(context, stripContainer, titleClickListener).apply {
                        bind(title, imageBadge)
                    }
                }
                else -> {
                    // A pooled TextTitleItem is used when available; otherwise a new one is
                    // inflated.
                    val textTitleItem = recycledViewPool.obtain(TextTitleItem::class.java, TextTitleItem::class.java)
                            ?: TextTitleItem(context, stripContainer, titleClickListener)
                    textTitleItem.setTitle(title)
                    val width = FLTextUtil.measureTextWidth(textTitleItem.titleView, title)
                    if (width <= maxWidth && elements.isFullWidth(i)) {
                        layoutWidth = maxWidth
                    }
                    textTitleItem
                }
            }

            with(titleItem.view) {
                val layoutParams = layoutParams as MarginLayoutParams
                layoutParams.width = layoutWidth
                // Only the first item gets the start margin, and the last has no trailing spacing.
                layoutParams.leftMargin = if (i == 0) startMargin else 0
                layoutParams.rightMargin = if (i == count - 1) 0 else itemSpacing
                this.layoutParams = layoutParams
            }

            // Only the pager's current item starts fully selected, with no blending until the next
            // scroll update.
            titleItem.setProgress(if (i == currentPositionForPending) 1f else 0f)
            stripContainer.addView(titleItem.view)
            titleItems.add(titleItem)
        }

        // Stored only after all views exist, since updateTitleStrip reads isFullWidth and isPinned
        // through it.
        this.elements = elements
    }

    fun setPager(pager: ViewPager) {
        // Detaches from any previous pager so only one pager drives the strip.
        if (this::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        this.viewPager = pager
    }

    /**
     * Supplies per-index content for setElements: a title, an optional main image or secondary
     * image badge, and layout flags.
     */
    interface TitleElements {
        fun getTitleCount(): Int

        fun getTitle(i: Int): CharSequence

        fun getImage(i: Int): Image?

        fun getSecondaryImage(i: Int): Image?

        fun isFullWidth(i: Int): Boolean

        /**
         * Pinned items stay at progress 0 during scroll updates.
         */
        fun isPinned(i: Int): Boolean
    }

    /**
     * Inflates against the strip without attaching it; setElements adds the view itself after
     * setting margins.
     */
    private abstract class TitleItem(context: Context, parent: ViewGroup,
                                     onTitleClickListener: OnClickListener, layoutId: Int) {

        /**
         * Every item view is clickable and selects its own page through the shared listener.
         */
        val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false).apply {
            setOnClickListener(onTitleClickListener)
        }

        abstract fun setProgress(progress: Float)

    }

    private class TextTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener)
        : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_text_item) {

        val titleView = view.findViewById<TextView>(R.id.sliding_title_text_view)
        private val selectedColor = context.getThemeColor(R.attr.selectedTitleColor)
        private val unselectedColor = context.getThemeColor(R.attr.unselectedTitleColor)

        override fun setProgress(progress: Float) {
            // Exact 0 and 1 return the theme colors directly; values in between are blended.
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> DisplayUtil.blendColors(unselectedColor, selectedColor, progress)
            }
            titleView.setTextColor(color)
        }

        fun setTitle(title: CharSequence) {
            titleView.text = title
        }

    }

    private class ImageTitleItem(context: Context,
                                 parent: ViewGroup, onTitleClickListener: OnClickListener)
        : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_image_item) {

        private val titleView = view.findViewById<TextView>(R.id.sliding_image_text_view)
        private val imageView = view.findViewById<FLMediaView>(R.id.sliding_image_media_view).apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val selectedColor = context.getThemeColor(R.attr.selectedTitleColor)
        private val unselectedColor = context.getThemeColor(R.attr.unselectedTitleColor)

        /**
         * Besides the text color, the image alpha runs from 0.25 at progress 0 to 1 at progress 1,
         * so 0.5 gives 0.625.
         */
        override fun setProgress(progress: Float) {
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> DisplayUtil.blendColors(unselectedColor, selectedColor, progress)
            }
            titleView.setTextColor(color)
            imageView.orCreateImageView.alpha = 0.25f + 0.75f * progress
        }

        fun bind(title: CharSequence, image: Image) {
            titleView.setTextAndVisibility(title)

            // When the image load emits, the text caption is hidden so only the image shows.
            ImageManager.createBuilder(view.context).setImage(image).loadInto(imageView).bindToView(imageView).doOnNext {
                titleView.visibility = View.GONE
            }.subscribe(AdSubscriber())
        }
    }

    private class CompositeTitleItem(context: Context,
                                     parent: ViewGroup, onTitleClickListener: OnClickListener)
        : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_composite_item) {

        private val titleView = view.findViewById<TextView>(R.id.sliding_composite_text_view)
        private val imageView = view.findViewById<FLMediaView>(R.id.sliding_composite_media_view).apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val selectedColor = context.getThemeColor(R.attr.selectedTitleColor)
        private val unselectedColor = context.getThemeColor(R.attr.unselectedTitleColor)

        override fun setProgress(progress: Float) {
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> DisplayUtil.blendColors(unselectedColor, selectedColor, progress)
            }
            titleView.setTextColor(color)
            imageView.orCreateImageView.alpha = 0.25f + 0.75f * progress
        }

        /**
         * Sets the title text directly and loads the image's mediumURL as a fallback URL into the
         * badge view.
         */
        fun bind(title: CharSequence, image: Image) {
            titleView.text = title
            ImageManager.createBuilder(view.context).setFallbackUrl(image.mediumURL).loadInto(imageView).bindToView(imageView).subscribe(AdSubscriber())
        }
    }
}
