/*
 * Shows the user's profile as a dialog. onCreateView builds a ProfileView, restores it under "toc"
 * and keeps it in boardView. onStart sizes the window, and onDestroyView releases the view and
 * clears the field.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.DisplayUtil
import app.util.getThemeColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfileView
import flipboard.gui.dialog.BaseDialogFragment
import app.res.R

class ProfileFragment : BaseDialogFragment() {
	private var boardView: ProfileView? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val activity = DisplayUtil.findActivity(inflater.context) as FlipboardActivity

		// The lambda passed to ProfileView calls dismiss(), so the view itself can close this
		// dialog.
		val boardView = ProfileView(activity) { dismiss() }.also {
			this.boardView = it
		}
		boardView.setBackgroundColor(boardView.context.getThemeColor(R.attr.background_color))
		boardView.restoreState(null, "toc")

		return boardView
	}

	override fun onStart() {
		super.onStart()
		// The window is sized in onStart, once the dialog exists: a fixed width from
		// profile_dialog_width and full height.
		dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.profile_dialog_width), ViewGroup.LayoutParams.MATCH_PARENT)
	}

	override fun onDestroyView() {
		boardView?.release()
		// Cleared after release, so a later call finds null and releases nothing a second time.
		boardView = null
		super.onDestroyView()
	}
}
