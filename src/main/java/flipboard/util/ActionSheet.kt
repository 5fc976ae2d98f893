/*
 * Builds and shows a bottom-sheet dialog of tappable action rows, dividers, headers, custom views
 * and an optional loading indicator, all appended in call order to one container inside an
 * inflated layout. The builder methods return the same sheet so calls can be chained, and show
 * attaches the layout to the dialog and displays it. A counter covers actions, custom views and
 * the loading indicator but not dividers or headers, and show will not display a sheet whose
 * counter is zero.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.res.R
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setImageDrawableAndVisibility
import app.util.setTextAndVisibility
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.dimenLazy

class ActionSheet(private val context: Context) {
    private val dividerHeight by dimenLazy(context, R.dimen.action_sheet_divider_height)
    private val dividerMargin by dimenLazy(context, R.dimen.action_sheet_divider_margin)
    /**
     * Resolved once from the given context, these theme colors are the defaults for both addAction
     * and addActionRes; title and icon tint come from the same primary text attribute.
     */
    private val dividerColor = context.getThemeColor(R.attr.separatorColor)
    private val titleColor = context.getThemeColor(R.attr.textPrimary)
    private val iconTint = context.getThemeColor(R.attr.textPrimary)
    private val dialog = BottomSheetDialog(context)
    /**
     * Inflated with no parent and attached to the dialog only when show calls setContentView;
     * every row goes into the container found inside it.
     */
    private val contentView = LayoutInflater.from(context).inflate(R.layout.action_sheet, null) as ViewGroup
    private val actionContainer: ViewGroup = contentView.findViewById(R.id.bottom_sheet_content_view)
    private val doneButton = contentView.findViewById<View>(R.id.bottom_sheet_done_button)

    /**
     * Dividers and headers are never counted, so a sheet holding only those reports an error in
     * show instead of appearing.
     */
    private var actionCount = 0

    /**
     * Holds the loading indicator while it is shown, so setLoading(false) can remove that exact
     * view and repeated setLoading(true) calls add only one.
     */
    private var toggleView: BusyFrameLayout? = null

    /**
     * The subtitle color defaults to the sheet's title color, not to the titleColor argument, so
     * passing only titleColor = red still leaves subtitles in the theme color.
     */
    fun addAction(
            titleText: CharSequence,
            subtitleText: CharSequence? = null,
            titleColor: Int = this.titleColor,
            subtitleColor: Int = this.titleColor,
            icon: Drawable? = null,
            iconTint: Int = this.iconTint,
            isActive: Boolean = false,
            trailingDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        // A blank title, such as an empty or all-space string, adds nothing and leaves the counter
        // unchanged, yet the sheet is still returned.
        if (!titleText.isBlank()) {
            val actionBinding = ActionListItemHolder(actionContainer)
            // The listener runs before any dismissal and receives this row's holder; with
            // dismissOnClick false the sheet stays open after the tap.
            actionBinding.itemView.setOnClickListener {
                onClickListener(actionBinding)
                if (dismissOnClick) {
                    dialog.dismiss()
                }
            }

            actionBinding.titleView.text = titleText
            actionBinding.titleView.setTextColor(titleColor)

            actionBinding.descriptionView.setTextAndVisibility(subtitleText)
            actionBinding.descriptionView.setTextColor(subtitleColor)

            trailingDrawable?.let {
                // setCompoundDrawables draws with the drawable's current bounds, so a trailing
                // drawable whose bounds were never set shows nothing.
                actionBinding.titleView.setCompoundDrawables(null, null, trailingDrawable, null)
                actionBinding.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.action_sheet_drawable_padding)
            }

            actionBinding.iconView.setImageDrawableAndVisibility(icon)
            actionBinding.iconView.setColorFilter(iconTint)
            actionBinding.selectedIconView.visibility = if (isActive) View.VISIBLE else View.GONE

            actionContainer.addView(actionBinding.itemView)
            actionCount++
        }

        return this
    }

    /**
     * A resource id of 0 means not given: a 0 title skips the row, 0 text or icon gives null, and
     * a 0 color falls back to the sheet's theme color, the subtitle again using the title color.
     */
    fun addActionRes(
            titleTextRes: Int,
            subtitleTextRes: Int = 0,
            titleColorRes: Int = 0,
            subtitleColorRes: Int = 0,
            iconRes: Int = 0,
            iconTintColorRes: Int = 0,
            isActive: Boolean = false,
            trailingDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        if (titleTextRes != 0) {
            addAction(
                    context.resources.getString(titleTextRes),
                    if (subtitleTextRes != 0) context.resources.getString(subtitleTextRes) else null,
                    if (titleColorRes != 0) context.getColorCompat(titleColorRes) else titleColor,
                    if (subtitleColorRes != 0) context.getColorCompat(subtitleColorRes) else titleColor,
                    if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null,
                    if (iconTintColorRes != 0) context.getColorCompat(iconTintColorRes) else iconTint,
                    isActive,
                    trailingDrawable,
                    dismissOnClick,
                    onClickListener
            )
        }

        return this
    }

    /**
     * Add the given view to this sheet.
     */
    fun addView(view: View): ActionSheet {
        // Counted like an action, so a sheet built only from custom views can still be shown.
        actionContainer.addView(view)
        actionCount++
        return this
    }

    /**
     * Spans the container width less dividerMargin on each side; colorRes 0 uses the theme
     * separator color.
     */
    fun addDivider(colorRes: Int = 0): ActionSheet {
        val dividerView = View(context)
        dividerView.setBackgroundColor(if (colorRes != 0) context.getColorCompat(colorRes) else dividerColor)

        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dividerHeight
        ).apply {
            leftMargin = dividerMargin
            rightMargin = dividerMargin
        }

        actionContainer.addView(dividerView, params)

        return this
    }

    fun addHeaderRes(textRes: Int): ActionSheet {
        val headerText = actionContainer.context.resources.getString(textRes)
        addHeader(headerText)
        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflating against the container without attaching gives the header layout params from
        // its own layout before it is added.
        val header = LayoutInflater.from(context).inflate(R.layout.action_sheet_header, actionContainer, false) as TextView
        header.text = headerText
        actionContainer.addView(header)
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The view gets layout params suited to the container but stays detached until it is passed to
     * addView.
     */
    fun inflateLayout(layoutRes: Int): View {
        return LayoutInflater.from(context).inflate(layoutRes, actionContainer, false)
    }

    /**
     * Only a change of state acts: turning loading on twice adds one indicator, and turning it off
     * when none is shown does nothing.
     */
    fun setLoading(loading: Boolean): ActionSheet {
        if (loading && toggleView == null) {
            val busyFrameLayout = BusyFrameLayout(context)
            actionContainer.addView(busyFrameLayout)
            actionCount++
            toggleView = busyFrameLayout
        } else if (!loading && toggleView != null) {
            actionContainer.removeView(toggleView)
            actionCount--
            toggleView = null
        }
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun show() {
        // The dialog is then never given its content or shown; the call just returns after
        // reporting.
        if (actionCount < 1) {
            CrashReporter.reportException(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        } else {
            dialog.setContentView(contentView)
            dialog.show()
        }
    }

    fun setConfirmListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)

        // Force expand the sheet once it is shown
        dialog.setOnShowListener {
            val behavior = dialog.behavior
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    companion object {
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
