/*
 * Lays out a white panel with a title, a description under it and a wrapper of action buttons
 * against the bottom edge, aligned to the end side. onMeasure measures the three parts with the
 * parent's specs and makes the view exactly as tall as their heights added together. onLayout then
 * stacks the title and description from the top and places the action wrapper at the bottom.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.util.getColorCompat

class TitleDescriptionActionView(context: Context) : BaseLayoutView(context) {
    /**
     * TextView containing a primary title
     */
    val titleTextView: TextView by bindView(app.AppResources.IdRes.skyTitleView)
    /**
     * TextView containing a secondary description
     */
    val descriptionTextView: TextView by bindView(app.AppResources.IdRes.skyDescView)
    /**
     * 'Wrapper' view for the primary and secondary actions provided by the [actionButtonPrimary] and [actionButtonSecondary] views.
     */
    private val actionWrapper: LinearLayout by bindView(app.AppResources.IdRes.skyActionContainer)
    /**
     * Primary action view.
     */
    val actionButtonPrimary: IconButton by bindView(app.AppResources.IdRes.skyActionButtonPrimary)
    /**
     * Secondary action view.
     */
    val actionButtonSecondary: IconButton by bindView(app.AppResources.IdRes.skyActionButtonSecondary)

    init {
        LayoutInflater.from(context).inflate(app.AppResources.LayoutRes.design_activity_era_walkthrough_action, this)

        setBackgroundColor(context.getColorCompat(app.AppResources.ColorRes.white))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var currentTop = paddingTop
        val currentRight = right - left - paddingRight
        val currentBottom = bottom - top - paddingBottom

        // The description's top is the title's top plus the value layoutChild returns, so it
        // starts where the title ends.
        currentTop += LayoutHelper.layoutChild(titleTextView, currentTop, paddingLeft, currentRight, Gravity.START)
        LayoutHelper.layoutChild(descriptionTextView, currentTop, paddingLeft, currentRight, Gravity.START)
        // The actions are placed from the bottom edge rather than below the description, so when
        // the parent assigns more height than was measured, the gap appears above the buttons.
        LayoutHelper.layoutBottom(actionWrapper, currentBottom, paddingLeft, currentRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(descriptionTextView, widthMeasureSpec, heightMeasureSpec);
        measureChildView(actionWrapper, widthMeasureSpec, heightMeasureSpec);

        // Height is the plain sum of the three measured heights, for example 40 + 60 + 48 = 148,
        // and does not look at the height spec.
        var height = LayoutHelper.measureHeight(titleTextView) +
                LayoutHelper.measureHeight(descriptionTextView) +
                LayoutHelper.measureHeight(actionWrapper)

        // Width is the spec's size whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }
}
