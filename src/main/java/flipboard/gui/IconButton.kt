/*
 * IconButton shows an icon beside a label and can swap both for a loading group holding a progress
 * indicator and text. The constructor inflates the child layout, then reads the XML attributes,
 * which set tints, margins, icon, text, font and text size. The background is kept in its own
 * field and is re-wrapped by applyBackground whenever the drawable or its tint changes. onMeasure
 * and onLayout place the icon, text and loading group, and centerIconAndTextTogether switches
 * between two arrangements.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.res.R
import app.util.ColorUtils
import app.util.getColorCompat
import app.util.setTextAndVisibility
import flipboard.service.FlipboardManager

/**
 * A view to represent a clickable icon and text
 * Additional features: Show progress, tint the icon
 */
class IconButton(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs) {
    /**
     * These delegates resolve children of the inflated layout, so they are only usable after the
     * inflate call in init.
     */
    private val iconImageView: ImageView by bindViewFromView<ImageView>(R.id.iconImageView)
    private val textView: TextView by bindViewFromView<TextView>(R.id.textView)
    private val loadingViewGroup: View by bindViewFromView<View>(R.id.loadingViewGroup)
    private val loadingIndicatorView: ProgressBar by bindViewFromView<ProgressBar>(R.id.loadingIndicatorView)
    private val loadingTextView: TextView by bindViewFromView<TextView>(R.id.loadingTextView)

    /**
     * The caller's drawable before tinting and wrapping; getBackground returns this rather than
     * the wrapped drawable given to super.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * A value of 0 means no tint, for both this and iconTintColor, so a fully transparent color
     * cannot be used as a tint.
     */
    private var backgroundTintColor = 0
    private var iconTintColor = 0
    private var centerIconAndTextTogether = false
    /**
     * Passed with the background to ColorUtils.addPressedFeedback in applyBackground.
     */
    private var tintColor = context.getColorCompat(R.color.gray_dark)

    init {
        val inflater = LayoutInflater.from(context)
        // Inflation must come before readAttributes, which reaches the bound child views.
        inflater.inflate(R.layout.icon_button_view, this)

        // Set the color of the loading indicator
        @Suppress("DEPRECATION")
        loadingIndicatorView.indeterminateDrawable.setColorFilter(
            context.getColorCompat(R.color.white),
            PorterDuff.Mode.SRC_IN
        )

        // readAttributes always ends by calling setTextColor, which replaces the white indicator
        // filter set just above.
        readAttributes(attrs)
    }

    override fun setBackground(background: Drawable?) {
        // The reference check skips re-wrapping when the same instance is set again.
        if (backgroundDrawable !== background) {
            backgroundDrawable = background
            applyBackground()
        }
    }

    override fun getBackground(): Drawable? = backgroundDrawable

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTintColor != color) {
            backgroundTintColor = color
            applyBackground()
        }
    }

    /**
     * The loading indicator takes the text color too, so the indicator, label and loading text
     * share one color.
     */
    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        @Suppress("DEPRECATION")
        loadingIndicatorView.indeterminateDrawable.setColorFilter(
            color,
            PorterDuff.Mode.SRC_IN
        )
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // The filter is only added for a non-zero tint, and iconTintColor must already be read
        // when setIcon runs from readAttributes.
        if (iconTintColor != 0) {
            iconImageView.colorFilter = ColorUtils.createColorFilter(iconTintColor)
        }
        iconImageView.visibility = if (drawable == null) GONE else VISIBLE
    }

    /**
     * Both measuring and layout depend on this flag, so a change needs a new layout pass.
     */
    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    /**
     * The button stops being clickable while loading, and hideLoading makes it clickable again.
     */
    fun showLoading(loadingText: CharSequence?) {
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextAndVisibility(loadingText)
    }

    private fun readAttributes(attrs: AttributeSet) {
        // The tint colors are read first, so the setIcon and applyBackground calls below see them.
        val array = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)
        backgroundTintColor = array.getColor(R.styleable.IconButton_backgroundTintColor, backgroundTintColor)
        iconTintColor = array.getColor(R.styleable.IconButton_iconTintColor, iconTintColor)
        tintColor = array.getColor(R.styleable.IconButton_tintColor, tintColor)
        centerIconAndTextTogether = array.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)

        // centerIconGap sets the icon's left margin and the text's right margin to zero.
        if (array.getBoolean(R.styleable.IconButton_centerIconGap, false)) {
            // Remove the gap between the icon and text
            (iconImageView.layoutParams as MarginLayoutParams).apply {
                leftMargin = 0
                iconImageView.layoutParams = this
            }
            (textView.layoutParams as MarginLayoutParams).apply {
                rightMargin = 0
                textView.layoutParams = this
            }
        }

        (iconImageView.layoutParams as MarginLayoutParams).apply {
            // Each fallback is the value already in the inflated layout params, so missing
            // attributes keep the layout defaults.
            rightMargin = array.getDimensionPixelSize(R.styleable.IconButton_iconRightMargin, rightMargin)
            width = array.getDimensionPixelSize(R.styleable.IconButton_iconWidth, width)
            height = array.getDimensionPixelSize(R.styleable.IconButton_iconHeight, height)
            iconImageView.layoutParams = this
        }
        textView.isAllCaps = array.getBoolean(R.styleable.IconButton_textAllCaps, false)
        setIcon(array.getDrawable(R.styleable.IconButton_iconSrc))
        textView.text = array.getString(R.styleable.IconButton_android_text)
        // The typeface lookup is skipped when isInEditMode is true, and the font weight defaults
        // to "normal".
        if (!isInEditMode) {
            val typefaceName = array.getString(R.styleable.IconButton_fontweight) ?: "normal"
            textView.typeface = FlipboardManager.instance.getTypefaceByName(typefaceName)
        }
        val color = array.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor)
        setTextColor(color)
        val textSize = array.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
        // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX and is not scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        // Use the same size dimension as the text
        val indicatorSize = textSize.toInt()
        // Truncated from the text size: a text size of 14.7px gives a 14px indicator.
        loadingIndicatorView.layoutParams.width = indicatorSize
        loadingIndicatorView.layoutParams.height = indicatorSize

        // The array is recycled only after its last read.
        array.recycle()

        applyBackground()
    }

    private fun applyBackground() {
        backgroundDrawable?.let { drawable ->
            if (backgroundTintColor != 0) {
                ColorUtils.tintDrawable(drawable, backgroundTintColor)
            }
            // The wrapped drawable goes to super, while backgroundDrawable keeps the unwrapped
            // one.
            super.setBackground(ColorUtils.addPressedFeedback(drawable, tintColor))
        } ?: super.setBackground(null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(iconImageView, widthMeasureSpec, heightMeasureSpec)

        val iconWidth = BaseLayoutView.widthWithMargins(iconImageView)
        // This width is passed as already used when measuring the text. In the separate layout the
        // icon's width is reserved on both sides so centered text stays clear of the icon. With an
        // icon of 32px including margins, 32px is reserved when centering together and 64px
        // otherwise.
        val textMaxWidth = if (centerIconAndTextTogether) iconWidth else 2 * iconWidth
        measureChildWithMargins(textView, widthMeasureSpec, textMaxWidth, heightMeasureSpec, 0)

        measureChildView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // While loading, only the loading group sets the width; otherwise the reserved icon space
        // plus the text width does.
        val contentWidth = if (loadingViewGroup.visibility != VISIBLE) {
            textMaxWidth + BaseLayoutView.widthWithMargins(textView)
        } else BaseLayoutView.widthWithMargins(loadingViewGroup)
        val w = paddingLeft + contentWidth +
                paddingRight

        val contentHeight = if (loadingViewGroup.visibility != VISIBLE) {
            maxOf(BaseLayoutView.heightWithMargins(iconImageView), BaseLayoutView.heightWithMargins(textView))
        } else BaseLayoutView.heightWithMargins(loadingViewGroup)
        val h = paddingTop + contentHeight +
                paddingBottom

        // resolveSize keeps the wanted size within the parent's constraints.
        setMeasuredDimension(
            resolveSize(w, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        // Layout uses this view's own coordinates, so the right edge is the width minus the right
        // padding.
        val r = right - left - paddingRight
        val t = paddingTop
        val b = bottom - top - paddingBottom

        if (centerIconAndTextTogether) {
            val contentWidth = BaseLayoutView.widthWithMargins(iconImageView) + BaseLayoutView.widthWithMargins(textView)
            // The icon and text are centered as one block. With l=10, r=110 and a content width of
            // 60, startX is 10 + 40/2 = 30.
            val startX = l + (r - l - contentWidth) / 2
            // The value returned by layoutLeft is added to startX to get the text's left edge.
            val x = startX + BaseLayoutView.layoutLeft(iconImageView, startX, t, b, Gravity.CENTER_VERTICAL)
            BaseLayoutView.layoutLeft(textView, x, t, b, Gravity.CENTER_VERTICAL)
        } else {
            BaseLayoutView.layoutLeft(iconImageView, l, t, b, Gravity.CENTER_VERTICAL)
            // The text is centered across the full content width, and the space reserved in
            // onMeasure keeps it off the icon.
            BaseLayoutView.layoutCentered(textView, l, t, r, b)
        }

        // The loading group is placed on every layout pass, whether or not it is visible.
        BaseLayoutView.layoutCentered(loadingViewGroup, l, t, r, b)
    }
}
