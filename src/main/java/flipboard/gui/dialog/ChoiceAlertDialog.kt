package flipboard.gui.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import app.util.setTextAndVisibility
import flipboard.model.TopicInfo

class ChoiceAlertDialog private constructor(
    context: Context,
    private var progressMode: Boolean,
    private val positiveListener: View.OnClickListener,
    private val negativeListener: View.OnClickListener,
    private val selectionListener: ChoiceSelectionListener?,
    private val contentView: ChoiceDialogView
) : AlertDialog(context) {
    private val progressBar = ProgressBar(context).apply { isIndeterminate = true }
    private var confirmed = false

    interface ChoiceSelectionListener {
        fun onChoicesChanged(sectionList: List<TopicInfo>, userSelectedChoices: Set<TopicInfo>, confirmed: Boolean, showSelections: Boolean)
    }

    /**
     * This replaces the init click listener, so confirming now also hands the chosen set to
     * choicesListener, with the view's context. Calling it also ends progress mode.
     */
    fun bindChoices(choices: List<TopicInfo>, choicesListener: (Context, Set<TopicInfo>) -> Unit) {
        contentView.setChoices(choices)
        contentView.positiveButton.setOnClickListener {
            // confirmed is set before dismiss() because dismissal fires the dismiss listener
            // synchronously, and that listener reports the flag.
            confirmed = true
            dismiss()
            positiveListener.onClick(it)
            choicesListener(it.context, contentView.userSelectedChoices)
        }
        refreshView()
    }

    /**
     * A dialog that is already showing needs setContentView to swap the progress bar; setView only
     * applies before the dialog is shown.
     */
    fun refreshView() {
        progressMode = false
        if (isShowing) {
            setContentView(contentView)
        } else {
            setView(contentView)
        }
    }

    fun setTitleText(titleText: String) {
        contentView.titleTextView.text = titleText
    }

    fun setMessageText(messageText: String) {
        contentView.messageTextView.text = messageText
    }

    /**
     * Provides helper methods for creating [ChoiceAlertDialog] instances.
     */
    companion object {
        /**
         * Creates a new [ChoiceAlertDialog] instance.
         *
         * @param context                     The current [Context].
         * @param progressMode                If the dialog should show a progress bar until the choices are bound.
         * @param titleRes                    The dialog title string resource ID.
         * @param messageRes                  The dialog message string resource ID.
         * @param positiveButtonTextRes       The positive action button text string resource ID.
         * @param negativeButtonTextResId     The negative action button text string resource ID.
         * @param positiveButtonClickListener An [View.OnClickListener] implementation to receive callbacks when the
         * positive action button is pressed.
         * @param negativeButtonClickListener An [View.OnClickListener] implementation to receive callbacks when the
         * negative action button is pressed.
         * @return The [ChoiceAlertDialog] instance.
         */
        fun create(
            context: Context,
            progressMode: Boolean,
            titleRes: Int,
            messageRes: Int,
            positiveButtonTextRes: Int,
            negativeButtonTextResId: Int?,
            positiveButtonClickListener: View.OnClickListener,
            negativeButtonClickListener: View.OnClickListener,
            selectionListener: ChoiceSelectionListener?
        ): ChoiceAlertDialog {
            val title = context.getString(titleRes)
            val message = context.getString(messageRes)
            val positiveButtonText = context.getString(positiveButtonTextRes)
            // A null negative text resource gives null text, and setTextAndVisibility receives
            // that for the negative button.
            val negativeButtonText = negativeButtonTextResId?.let { context.getString(it) }
            return createWithText(
                context,
                progressMode,
                title,
                message,
                positiveButtonText,
                negativeButtonText,
                positiveButtonClickListener,
                negativeButtonClickListener,
                selectionListener
            )
        }

        /**
         * Creates a new [ChoiceAlertDialog] instance.
         *
         * @param context                     The current [Context].
         * @param progressMode                If the dialog should show a progress bar until the choices are bound.
         * @param title                       The dialog title.
         * @param message                     The dialog message.
         * @param positiveButtonText          The positive action button text
         * @param negativeButtonText          The negative action button text
         * @param positiveButtonClickListener An [View.OnClickListener] implementation to receive callbacks when the
         * positive action button is pressed.
         * @param negativeButtonClickListener An [View.OnClickListener] implementation to receive callbacks when the
         * negative action button is pressed.
         * @return The [ChoiceAlertDialog] instance.
         */
        fun createWithText(
            context: Context,
            progressMode: Boolean,
            title: String,
            message: String,
            positiveButtonText: String,
            negativeButtonText: String?,
            positiveButtonClickListener: View.OnClickListener,
            negativeButtonClickListener: View.OnClickListener,
            selectionListener: ChoiceSelectionListener?
        ): ChoiceAlertDialog {
            val contentView = ChoiceDialogView(context)
            contentView.titleTextView.text = title
            contentView.messageTextView.text = message
            contentView.positiveButton.text = positiveButtonText
            contentView.negativeButton.setTextAndVisibility(negativeButtonText)
            return ChoiceAlertDialog(context, progressMode, positiveButtonClickListener, negativeButtonClickListener, selectionListener, contentView)
        }
    }

    /**
     * In progress mode the bar is shown until bindChoices swaps in the choice view.
     */
    init {
        if (progressMode) {
            setView(progressBar)
        } else {
            setView(contentView)
        }
        contentView.positiveButton.setOnClickListener {
            confirmed = true
            dismiss()
            positiveListener.onClick(it)
        }
        contentView.negativeButton.setOnClickListener {
            dismiss()
            negativeListener.onClick(it)
        }
        // Reports on every dismissal, whether by button, back or cancel. confirmed stays false
        // unless the positive button was used, and showSelections is false if the choices were
        // never bound.
        this.setOnDismissListener {
            if (selectionListener != null) {
                selectionListener.onChoicesChanged(contentView.sectionList, contentView.userSelectedChoices, confirmed, !progressMode)
            }
        }
    }
}
