/*
 * Shows the explore tab as a search dialog. newInstance stores caller extras in the arguments
 * under one key, and onCreateView reads them back to build an ExploreTab presenter on the theme
 * background. onViewCreated then restores the presenter, and onStart sizes the window. The
 * presenter is released in onDismiss, not on view destruction.
 */
package flipboard.home

import android.os.Bundle
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.DisplayUtil
import app.util.getThemeColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.explore.ExploreTab
import app.res.R

class SearchFragment : BaseDialogFragment() {
	lateinit var presenter: ExploreTab

	companion object {
		/**
		 * Static factory for a search dialog.
		 */
		fun newInstance(extras: Bundle?) = SearchFragment().apply {
			// The extras are nested under a single key, so a null bundle can still be stored and
			// the fragment's own arguments stay separate.
			arguments = Bundle().apply { putBundle("search_fragment_launch_extras", extras) }
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val activity = DisplayUtil.findActivity(inflater.context) as FlipboardActivity
		// Null when the fragment was built without newInstance or with null extras; ExploreTab
		// receives that null as it is.
		val launchExtras = arguments?.getBundle("search_fragment_launch_extras")
		presenter = ExploreTab(activity, container, launchExtras)
		val view = presenter.view
		view.setBackgroundColor(activity.getThemeColor(R.attr.background_color))
		return view
	}

	override fun onStart() {
		super.onStart()
		val width = resources.getDimensionPixelSize(R.dimen.search_dialog_width)
		dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Restoring waits until the view exists, unlike NotificationsFragment, which restores
		// inside onCreateView.
		presenter.restoreState(null, null)
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		presenter.release()
	}
}
