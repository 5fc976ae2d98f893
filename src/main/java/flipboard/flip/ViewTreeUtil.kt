/*
 * Passes an active flag down a view tree to views that are AppStore or AdSessionListener. An
 * AppStore view ends the descent, and pagers and flippers descend only into their shown page.
 */
@file:JvmName("ViewTreeUtil")

package flipboard.flip

import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import app.storage.AdSessionListener
import app.storage.AppStore

fun setActiveRecursive(view: View?, active: Boolean) {
	if (view is AppStore) {
		view.setActive(active)
	} else {
		(view as? AdSessionListener)?.setActive(active)

		when (view) {
			is ViewPager -> {
				// getChildAt may return null, which matches no branch and ends the recursion.
				setActiveRecursive(view.getChildAt(view.currentItem), active)
			}
			is ViewFlipper -> {
				setActiveRecursive(view.currentView, active)
			}
			is FlipView -> {
				setActiveRecursive(view.currentView, active)
			}
			is ViewGroup -> {
				for (i in 0 until view.childCount) {
					setActiveRecursive(view.getChildAt(i), active)
				}
			}
		}
	}
}
