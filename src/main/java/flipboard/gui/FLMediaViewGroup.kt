package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.core.R
import app.util.getDrawableCompat
import app.storage.AdSessionListener
import flipboard.flip.setActiveRecursive
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.model.toValidImage
import flipboard.util.ImageManager
import kotlin.math.min

/**
 * A ViewGroup that can house a variable sized arrangement of flipboard.gui.FLMediaViews.
 */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs), AdSessionListener {
    private var cellRects = emptyArray<RectF>()

    private val displayables = mutableListOf<Displayable>()
    private val mediaViews = mutableListOf<FLMediaView>()
    private val placeholder: Drawable = context.getDrawableCompat(R.color.image_placeholder)
    private val gap: Int = resources.getDimensionPixelSize(R.dimen.media_view_group_gap)
    private var active: Boolean = false

    fun setImages(
            images: List<Image>,
            imageOnClickListener: View.OnClickListener?,
            imageOnLongClickListener: View.OnLongClickListener?
    ) {
        // Images with neither a drawable nor a valid form are dropped, so the result can be
        // shorter than the input.
        val displayables = mutableListOf<Displayable>()
        images.forEach { image ->
            val displayable = run {
                // A ready drawable wins over a URL-backed image.
                image.drawable?.let { drawable ->
                    return@run Displayable.DrawableDisplayable(drawable)
                }

                val validImage = image.toValidImage()
                if (validImage != null) {
                    return@run Displayable.ValidImageDisplayable(validImage)
                }

                null
            }

            if (displayable != null) {
                displayables.add(displayable)
            }
        }
        setDisplayables(displayables, imageOnClickListener, imageOnLongClickListener)
    }

    fun setDisplayables(
            images: List<Displayable>,
            imageOnClickListener: View.OnClickListener?,
            imageOnLongClickListener: View.OnLongClickListener?
    ) {
        // Keeps the previous cellRects and listeners. Only the content of the one view is rebound.
        if (images.size == 1 && mediaViews.size == 1) {
            // single image, reuse the existing view
            val mediaView = mediaViews.single()
            mediaView.reset()
            bindDisplayable(mediaView, images.single())
        } else {
            removeAllViews()
            mediaViews.clear()
            this.displayables.clear()
            if (images.isNotEmpty()) {
                when (images.size) {
                    // FULL_LAYOUT has one cell, so with two images only the first is shown.
                    1, 2 -> this.cellRects = FULL_LAYOUT
                    3 -> when {
                        // Only the first image's orientation picks the three-cell layout.
                        images.first().isLandscape() -> cellRects = TOP_WIDE_LAYOUT
                        else -> cellRects = LEFT_TALL_LAYOUT
                    }
                    else -> cellRects = GRID_LAYOUT
                }
                // Extra images beyond the cell count are dropped. For example, 6 images in
                // GRID_LAYOUT keep the first 4.
                this.displayables.addAll(images.subList(0, min(images.size, cellRects.size)))
            }

            var i = 0
            val s = this.displayables.size
            while (i < s) {
                val mediaView = FLMediaView(context)
                mediaView.foreground = context.getDrawableCompat(R.drawable.media_view_foreground)

                if (imageOnClickListener != null) {
                    mediaView.setOnClickListener(imageOnClickListener)
                }

                if (imageOnLongClickListener != null) {
                    mediaView.setOnLongClickListener(imageOnLongClickListener)
                }
                addView(mediaView)
                mediaViews.add(mediaView)

                bindDisplayable(mediaView, this.displayables[i])
                i++
            }
        }
    }

    override fun setActive(active: Boolean): Boolean {
        this.active = active
        return active
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val halfGap = gap / 2
        var i = 0
        val s = displayables.size
        while (i < s) {
            val cell = cellRects[i]
            // Inner edges move in by half the gap. Example: width 400, gap 8, left 0.5 gives 200 +
            // 4 = 204.
            val dx = if (cell.left == 0f) 0 else (cell.left * width + halfGap).toInt()
            val dy = if (cell.top == 0f) 0 else (cell.top * height + halfGap).toInt()

            val view = mediaViews[i]
            view.layout(dx, dy, view.measuredWidth + dx, view.measuredHeight + dy)
            i++
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = mediaViews.size
        // A single child sizes itself from its image ratio, and the group takes that size.
        if (size == 1) {
            val view = mediaViews[0]
            view.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(view.measuredWidth, view.measuredHeight)
        } else {
            // size each cell from its rect, leaving half the gap on inner edges
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val halfGap = gap / 2

            for (i in 0 until size) {
                val cellRect = cellRects[i]
                // Example: width 400, gap 8, and a middle cell 0.5 wide lose 4 on its inner edge,
                // giving 196.
                var mediaViewWidth = width * cellRect.width()
                if (cellRect.left != 0f) {
                    mediaViewWidth -= halfGap
                }
                if (cellRect.right != 1f) {
                    mediaViewWidth -= halfGap
                }

                var mediaViewHeight = height * cellRect.height()
                if (cellRect.top != 0f) {
                    mediaViewHeight -= halfGap
                }
                if (cellRect.bottom != 1f) {
                    mediaViewHeight -= halfGap
                }

                mediaViews[i].measure(
                        MeasureSpec.makeMeasureSpec(mediaViewWidth.toInt(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mediaViewHeight.toInt(), MeasureSpec.EXACTLY)
                )
            }
            setMeasuredDimension(width, height)
        }
    }

    fun setMediaViewGroupForeground(foreground: Drawable?) {
        for (mediaView in mediaViews) {
            mediaView.foreground = foreground
        }
    }

    private fun bindDisplayable(
            mediaView: FLMediaView,
            displayable: Displayable
    ) {
        when (displayable) {
            is Displayable.ValidImageDisplayable -> {
                val validImage = displayable.validImage
                // noCrop images are fitted whole instead of cropped. The builder is told the same
                // below.
                if (validImage.noCrop) {
                    mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
                // Gives onMeasure the aspect ratio before the bitmap arrives.
                mediaView.setImageSize(validImage.originalWidth, validImage.originalHeight)

                setActiveRecursive(mediaView, active)

                val context = mediaView.context
                val builder = ImageManager.createBuilder(context).load(validImage)
                // The placeholder is used only when there are no dominant colors to show.
                if (validImage.dominantColors.isEmpty()) {
                    builder.placeholder(placeholder)
                }
                if (validImage.noCrop) {
                    builder.noCrop()
                }
                builder.into(mediaView)
            }
            is Displayable.DrawableDisplayable -> {
                mediaView.setDrawable(displayable.drawable)
            }
        }
    }

    private companion object {
        val FULL_LAYOUT = arrayOf(RectF(0f, 0f, 1f, 1f))
        val LEFT_TALL_LAYOUT = arrayOf(
                /** [0] portrait */
                RectF(0f, 0f, 0.5f, 1f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0.5f, 0.5f, 1f, 1f)
        )
        val TOP_WIDE_LAYOUT = arrayOf(
                /** [0] landscape */
                RectF(0f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f)
        )
        val GRID_LAYOUT = arrayOf(
                RectF(0f, 0f, 0.5f, 0.5f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f)
        )
    }

    sealed class Displayable {
        /** Get whether the displayable landscape */
        abstract fun isLandscape(): Boolean

        class ValidImageDisplayable(val validImage: ValidImage) : Displayable() {
            override fun isLandscape(): Boolean {
                return validImage.isLandscape
            }
        }

        class DrawableDisplayable(val drawable: Drawable) : Displayable() {
            override fun isLandscape(): Boolean {
                // A ratio of at least 1.6 counts as landscape. For example, 320x200 is exactly 1.6
                // and counts.
                return (drawable.intrinsicWidth * 1f / drawable.intrinsicHeight) >= 1.6f
            }
        }
    }
}
