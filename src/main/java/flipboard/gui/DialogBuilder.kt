/*
 * Builds a bottom-sheet dialog whose content is a title, description and action-button view, and
 * shows it. A companion factory fills the title and description and applies the hideable and
 * outside-touch settings. The caller then chains setters that wire the buttons and the cancel and
 * dismiss callbacks, and calls show() last. Each builder owns one dialog and one content view,
 * both made from the activity it was created with. A button click always closes the dialog before
 * running that button's callback.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import app.util.getStringOrNull
import app.util.setTextAndVisibility

/**
 * Convenient builder class for showing [HideableBottomSheetDialog] with default [TitleDescriptionActionView].
 */
class DialogBuilder private constructor(private val activity: Activity) {
    /**
     * Created once per builder; every setter below changes this same dialog.
     */
    private val dialog = HideableBottomSheetDialog(activity)
    private val binding = TitleDescriptionActionView(activity)

    companion object {
        // Resolves both ids and delegates to createWithText. The title id must resolve through
        // getString, while the description goes through getStringOrNull, so it may arrive as null.
        fun createFromResId(activity: Activity,
                            titleResId: Int,
                            descriptionResId: Int = 0,
                            hideable: Boolean = true,
                            canceledOnTouchOutside: Boolean = false
        ): DialogBuilder =  createWithText(
                activity,
                activity.getString(titleResId),
                activity.getStringOrNull(descriptionResId),
                hideable,
                canceledOnTouchOutside
        )

        fun createWithText(activity: Activity,
                           titleText: CharSequence,
                           descriptionText: CharSequence? = null,
                           hideable: Boolean = true,
                           canceledOnTouchOutside: Boolean = false
        ): DialogBuilder {
            // The constructor is private, so these factories are the only way to get a builder.
            // Text is set on the content view before it is attached with setContentView.
            return DialogBuilder(activity).apply {
                binding.titleTextView.setTextAndVisibility(titleText)
                binding.descriptionTextView.setTextAndVisibility(descriptionText)

                dialog.setContentView(binding)
                dialog.setHideable(hideable)
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            }
        }
    }

    /**
     * Only clears the primary button's loading state; its label, visibility and click listener
     * stay as they were.
     */
    fun resetPrimaryButton() = binding.actionButtonPrimary.hideLoading()

    /**
     * Android's Dialog keeps one cancel listener, so a second call replaces the first.
     */
    fun setOnCancelAction(onCancel: () -> Unit): DialogBuilder {
        dialog.setOnCancelListener {
            onCancel()
        }

        return this
    }

    /**
     * With the default no-op callback, a click still closes the dialog.
     */
    fun setPrimaryAction(
            @StringRes actionPrimaryResId: Int,
            onPrimaryActionClick: () -> Unit = {}
    ): DialogBuilder {
        setPrimaryButton(activity.getString(actionPrimaryResId), onPrimaryActionClick)
        return this
    }

    fun setSecondaryAction(
            @StringRes actionSecondaryResId: Int,
            onSecondaryActionClick: () -> Unit = {}
    ): DialogBuilder {
        setSecondaryButton(activity.getString(actionSecondaryResId), onSecondaryActionClick)
        return this
    }

    /**
     * Showing a dialog on a finishing activity is skipped, so in that case the call does nothing.
     */
    fun show() {
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Changes only the label; the listener and visibility set by setPrimaryAction stay in place.
     */
    fun setPrimaryButtonLabel(label: CharSequence) = binding.actionButtonPrimary.setText(label)

    private fun setPrimaryButton(label: CharSequence, onPrimaryActionClick: () -> Unit): DialogBuilder {
        binding.actionButtonPrimary.visibility = View.VISIBLE
        binding.actionButtonPrimary.setText(label)

        binding.actionButtonPrimary.setOnClickListener {
            // The dialog is dismissed first, then the caller's action runs.
            dialog.dismiss()
            onPrimaryActionClick()
        }

        return this
    }

    /**
     * [onSecondaryActionClick] is the secondary button's action.
     */
    private fun setSecondaryButton(label: CharSequence, onSecondaryActionClick: () -> Unit): DialogBuilder {
        binding.actionButtonSecondary.visibility = View.VISIBLE
        binding.actionButtonSecondary.setText(label)

        binding.actionButtonSecondary.setOnClickListener {
            // Same order as the primary button: dismiss, then run the callback.
            dialog.dismiss()
            onSecondaryActionClick()
        }

        return this
    }

    /** Closes the dialog. */
    fun dismiss() = dialog.dismiss()
    /** Runs [onDismiss] whenever the dialog goes away: a button, a cancel or an outside touch. */
    fun setOnDismiss(onDismiss: () -> Unit): DialogBuilder {
        dialog.setOnDismissListener { onDismiss() }
        return this
    }
}
