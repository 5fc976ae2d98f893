/*
 * Hosts the tablet table of contents: a TocPresenter's flip view is the content, backed by a
 * TocViewModel from ViewModelProvider. A launch intent may carry an action name, and for explore a
 * bundle, which onCreate runs once. In later intents every action except explore is ignored.
 * Explore is stored and opened when applyPendingExplore is called. The flip view's state is saved
 * and restored across recreation, and onCreate refreshes the user's info when it is due.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.ActivityStateViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.sectiontile.TocView
import flipboard.service.FlipboardManager
import flipboard.service.PromptManager
import flipboard.service.ResumeNotifier
import app.util.getAndClearBundleExtra
import app.util.getAndClearStringExtra

class TabletTocActivity : FlipboardActivity() {

	companion object {
		/**
		 * Returns an intent to launch the tablet table of contents.
		 * @param context An Android context.
		 * @param action the action to take on launch (otherwise nothing).
		 * @return An intent.
		 */
		fun createIntent(context: Context, action: ActionType? = null) =
			Intent(context, TabletTocActivity::class.java).apply {
				// Clearing the task makes this activity the only one in a new task, so launching
				// it resets the back stack.
				flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
				// Stored by enum name; parseAction turns it back into an ActionType.
				if (action != null) putExtra("extra_action_name", action.name)
			}
	}

	enum class ActionType {
		OPEN_PROFILE,
		OPEN_TILES_PAGE,
		OPEN_EXPLORE,
		OPEN_NOTIFICATIONS
	}

	/**
	 * Lazy, so the presenter and its view are built on first use, at setContentView in onCreate,
	 * and are then reused.
	 */
	private val presenterLazy = lazy { TocPresenter(this, viewModel) }
	val presenter: TocPresenter
		get() = presenterLazy.value

	/**
	 * ViewModelProvider returns the same TocViewModel across configuration changes, so the filter,
	 * query and sort kept there outlive a recreated activity.
	 */
	private val modelLazy = lazy { ViewModelProvider(this).get(TocViewModel::class.java) }
	private val viewModel: TocViewModel
		get() = modelLazy.value

	/**
	 * Holds an explore request from onNewIntent until applyPendingExplore consumes it.
	 */
	private var hasPendingExplore = false
	private var pendingExtras: Bundle? = null

	override fun createViewModel() = viewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		isBottomSheetEnabled = true
		super.onCreate(savedInstanceState)
		launchedByFlipboard = true
		touchInterceptEnabled = false

		setContentView(presenter.view)
		flipView = presenter.view

		// An unknown action name parses to null, and then no action runs.
		intent.getAndClearStringExtra("extra_action_name")
			.let { actionName -> actionName?.let { parseAction(it) } }
			?.also { actionType ->
				when (actionType) {
					ActionType.OPEN_PROFILE -> presenter.showProfile()
					ActionType.OPEN_TILES_PAGE -> presenter.showToc()
					// Only explore reads the extra bundle.
					ActionType.OPEN_EXPLORE -> presenter.openExplore(intent.getAndClearBundleExtra("extra_action_extras"))
					ActionType.OPEN_NOTIFICATIONS -> presenter.showNotifications()
				}
			}

		val user = FlipboardManager.instance.user
		// Refreshes only when shouldRefreshUserInfo says so for the current time; the fetch is not
		// awaited.
		if (user.shouldRefreshUserInfo(System.currentTimeMillis())) {
			user.fetchUserInfo(null)
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Unlike onCreate, only OPEN_EXPLORE is acted on here; other action names in a new intent
		// are parsed and dropped.
		intent.getAndClearStringExtra("extra_action_name")
			.let { actionName -> actionName?.let { parseAction(it) } }
			?.also { action ->
				// An explore action is deferred until the pending explore is applied.
				if (action == ActionType.OPEN_EXPLORE) {
					hasPendingExplore = true
					pendingExtras = intent.getAndClearBundleExtra("extra_action_extras")
				}
			}
	}

	@Suppress("DEPRECATION")
	override fun onSaveInstanceState(outState: Bundle) {
		// Only the flip view's state is saved here; the TOC settings live in the ViewModel.
		outState.putParcelable("presenter_state", presenter.saveState())
		super.onSaveInstanceState(outState)
	}

	@Suppress("DEPRECATION")
	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		// A missing key leaves the presenter as onCreate set it.
		savedInstanceState.getParcelable<Parcelable>("presenter_state")?.let {
			presenter.restoreState(it)
		}
	}

	override fun onResume() {
		super.onResume()
		PromptManager.maybeShowRateDialog(this)
		ResumeNotifier.onActivityResumed(this)
	}

	override fun applyPendingExplore() {
		super.applyPendingExplore()
		if (hasPendingExplore) {
			// Opening explore flips to the TOC page and shows the search dialog with the stored
			// extras; the flag and extras are then cleared so it runs once.
			presenter.openExplore(pendingExtras)
			hasPendingExplore = false
			pendingExtras = null
		}
	}

	/**
	 * Returns null instead of throwing for a name that matches no ActionType constant.
	 */
	private fun parseAction(actionName: String): ActionType? = try {
		ActionType.valueOf(actionName)
	} catch (e: IllegalArgumentException) {
		null
	}

	/**
	 * Starts with reordering off, all tiles, an empty query and user-defined order.
	 */
	class TocViewModel : ActivityStateViewModel(), TocView.TocModel {
		override var isReorderable = false
		override var filterType = TocView.TocFilterType.ALL
		override var query: CharSequence = ""
		override var sortMode = TocView.TocSortMode.USER_DEFINED
	}

	override val screenName = "tablet_toc"
}
