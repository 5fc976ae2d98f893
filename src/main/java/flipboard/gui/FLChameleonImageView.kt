/*
 * Tints its drawable with a color filter chosen from the view's checked and pressed state. Colors
 * come from XML attributes or the setters, and updateColors builds a ColorStateList from them that
 * drawableStateChanged looks up on each state change. With useSolidColor, a single filter of the
 * default color is applied instead. Without a default color, nothing is tinted. Missing pressed
 * colors are derived from their base color with ColorUtils.multiplyAlpha and a factor of 0.67.
 * Checkable is implemented by adding state_checked to the drawable state.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Checkable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import app.resources.R
import app.util.ColorUtils
import app.util.getColorCompat

/**
 * A special ImageView that can change its color depending on the view state.
 */
open class FLChameleonImageView : android.widget.ImageView, Checkable {
    @ColorInt
    private var defaultColor = Color.GRAY
    @ColorInt
    private var pressedColor = Color.DKGRAY
    @ColorInt
    private var checkedColor = Color.GRAY
    @ColorInt
    private var checkedPressedColor = Color.DKGRAY
    /**
     * These flags tell updateColors whether a color was given or still has to be derived. reset
     * clears every flag.
     */
    private var hasDefaultColor: Boolean = false
    private var hasPressedColor: Boolean = false
    private var hasCheckedPressedColor: Boolean = false
    /**
     * When true, drawableStateChanged never swaps the filter, so pressing and checking have no
     * visible effect.
     */
    private var useSolidColor: Boolean = false

    private var stateColors: ColorStateList? = null
    private var checked: Boolean = false

    constructor(context: Context) : super(context) {
        updateColors()
    }

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updateColors()
    }

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
        defStyleAttr) {
        readAttributes(context, attrs)
        updateColors()
    }

    private fun updateColors() {
        // With no default color there is no tint, so reset drops any list and filter.
        if (!hasDefaultColor) {
            reset()
        } else if (useSolidColor) {
            colorFilter = ColorUtils.createColorFilter(defaultColor)
        } else {
            if (!hasPressedColor) {
                // The flag is set afterwards, so later calls keep this derived color until a
                // setter clears the flag.
                pressedColor = ColorUtils.multiplyAlpha(defaultColor, 0.67f)
                hasPressedColor = true
            }
            if (!hasCheckedPressedColor) {
                // checkedColor itself is never derived.
                checkedPressedColor = ColorUtils.multiplyAlpha(checkedColor, 0.67f)
                hasCheckedPressedColor = true
            }

            // ColorStateList picks the first row whose states all match, so the most specific rows
            // come first and the empty row catches everything else. Example: checked but not
            // pressed fails row one and gets checkedColor.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            )

            val colors = intArrayOf(
                checkedPressedColor,
                checkedColor,
                pressedColor,
                defaultColor
            )

            stateColors = ColorStateList(states, colors)
            // Refreshing the state runs drawableStateChanged, so the new list takes effect at
            // once.
            refreshDrawableState()
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.FLChameleonImageView,
                0,
                0
            )

            useSolidColor = typedArray.getBoolean(R.styleable.FLChameleonImageView_useSolidColor, false)

            if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = typedArray.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
                hasDefaultColor = true
            }
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
                hasPressedColor = true
            }
            // checkedColor has no flag. If it is absent it takes defaultColor, which is still gray
            // when no default was given, so defaultColor must be read before this line.
            checkedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = typedArray.getColor(
                    R.styleable.FLChameleonImageView_checkedPressedColor,
                    checkedPressedColor
                )
                hasCheckedPressedColor = true
            }
            // The TypedArray goes back to the framework and must not be read after this.
            typedArray.recycle()
        }
    }

    /**
     * The stored color values stay, but the tint is gone until a setter sets hasDefaultColor
     * again.
     */
    fun reset() {
        hasDefaultColor = false
        stateColors = null
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val colors = stateColors
        if (!useSolidColor && colors != null) {
            val color = colors.getColorForState(drawableState, defaultColor)
            colorFilter = ColorUtils.createColorFilter(color)
        }
    }

    /**
     * The checked colors copy the unchecked ones, so checking changes nothing visible.
     */
    fun setColors(@ColorInt defaultColor: Int, @ColorInt pressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor

        this.pressedColor = pressedColor
        hasPressedColor = true
        checkedPressedColor = pressedColor
        hasCheckedPressedColor = true

        updateColors()
    }

    /**
     * Both pressed colors are flagged as missing, so updateColors derives them from the new
     * default and checked colors.
     */
    fun setCheckedColors(@ColorInt defaultColor: Int, @ColorInt checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        hasPressedColor = false
        hasCheckedPressedColor = false

        updateColors()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Increase the number of allocated states.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        // If we are checked, update the state to include CHECKED state.
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }

        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()
    }

    /**
     * The checked color follows the new default, and both pressed colors are derived again.
     */
    fun setDefaultColor(@ColorInt defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    fun setDefaultColorResource(@ColorRes defaultColorResId: Int) {
        setDefaultColor(context.getColorCompat(defaultColorResId))
    }

    override fun toggle() {
        setChecked(!checked)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
