/*
 * Builds the horizontal FlipView of the tablet TOC around a TocPagerAdapter and exposes the
 * actions the activity calls. Explore flips to the TOC page before opening search, profile and
 * notifications open dialogs, and save and restore pass the flip view's state through. When remote
 * config says "open_on_tiles", it starts on the TOC page.
 */
package flipboard.home

import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

class TocPresenter(
	activity: FlipboardActivity,
	private val model: TabletTocActivity.TocViewModel
) {
	private val flipView = FlipView(activity).apply { orientation = FlipView.Orientation.HORIZONTAL }
	private val adapter = TocPagerAdapter(activity, model, flipView)

	val view: FlipView
		get() = flipView

	fun openExplore(extras: Bundle?) {
		showToc()
		adapter.showSearch(extras)
	}

	fun showNotifications() {
		adapter.showNotifications()
	}

	fun showProfile() {
		adapter.showProfile()
	}

	fun showToc() {
		// tocIndex is 1 with a cover and 0 without.
		flipView.currentPageIndex = TocPagerAdapter.tocIndex
	}

	fun restoreState(state: Parcelable) {
		flipView.onRestoreInstanceState(state)
	}

	fun saveState(): Parcelable? {
		return flipView.onSaveInstanceState()
	}

	init {
		// This init runs after flipView and adapter are initialized because it is declared below
		// them; the adapter is set before the page index is changed.
		flipView.adapter = adapter
		if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
			flipView.currentPageIndex = TocPagerAdapter.tocIndex
		}
	}
}
