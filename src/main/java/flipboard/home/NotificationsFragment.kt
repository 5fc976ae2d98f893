/*
 * Shows the notification list as a dialog. onCreateView builds a NotificationListPage presenter
 * for the hosting FlipboardActivity, restores it with no saved state and returns its view on the
 * theme background. onDestroyView releases that presenter before the base class tears the view
 * down.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.DisplayUtil
import app.util.getThemeColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.notifications.NotificationListPage
import app.res.R

class NotificationsFragment : BaseDialogFragment() {
	/**
	 * Set only in onCreateView, and onDestroyView reads it, so this fragment must not be destroyed
	 * before a view was created.
	 */
	lateinit var presenter: NotificationListPage

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val activity = DisplayUtil.findActivity(inflater.context) as FlipboardActivity

		presenter = NotificationListPage(activity)
		presenter.restoreState(null, null)

		val view = presenter.view
		view.setBackgroundColor(activity.getThemeColor(R.attr.background_color))

		return view
	}

	override fun onDestroyView() {
		// Leaving the list moves the read marker to its newest notification, as the home's tab does.
		presenter.release()
		super.onDestroyView()
	}
}
