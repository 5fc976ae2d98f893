/*
 * Controls a loading-failed view, filling its title and subtitle with signed-in or signed-out
 * wording each time it is shown. hide only collapses the view, and the action button's click
 * handler is set once when the holder is built.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import app.res.R
import flipboard.gui.bindStringFromView
import flipboard.service.FlipboardManager

internal class LoadingFailedViewHolder(private val itemView: View, onActionClick: (View) -> Unit) {
    private val loggedOutTitle: String by itemView.bindStringFromView(R.string.loading_failed_logged_out_title)
    private val loggedOutSubtitle: String by itemView.bindStringFromView(R.string.loading_failed_logged_out_subtitle)
    private val loggedInTitle: String by itemView.bindStringFromView(R.string.loading_failed_logged_in_title)
    private val loggedInSubtitle: String by itemView.bindStringFromView(R.string.loading_failed_logged_in_subtitle)

    private val titleView: TextView = itemView.findViewById(R.id.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.loading_failed_subtitle)
    private val actionButton: View = itemView.findViewById(R.id.loading_failed_action_button)

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // Sign-in state is read on every show, so the message always matches the current user.
        if (FlipboardManager.instance.user.isSignedIn) {
            titleView.text = loggedInTitle
            subtitleView.text = loggedInSubtitle
        } else {
            titleView.text = loggedOutTitle
            subtitleView.text = loggedOutSubtitle
        }
        itemView.visibility = View.VISIBLE
    }
}
