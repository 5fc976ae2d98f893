/*
 * Feeds the OnboardingPage entries to a ViewPager, one CurationEduPageView per page. Each view is
 * built on demand and removed when the pager discards it, and the page view itself serves as the
 * pager key.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.gui.CurationEduPageView

internal class OnboardingPagerAdapter internal constructor() : PagerAdapter() {
    override fun getCount(): Int = OnboardingPage.values().size

    /**
     * instantiateItem returns the view as its key, so a view matches its key only by identity.
     */
    override fun isViewFromObject(view: View, fragment: Any): Boolean = (view === fragment)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = CurationEduPageView(container.context)
        val onboardingPage = OnboardingPage.values()[position]
        view.headerTextView.setText(onboardingPage.headerTextResId)
        view.subheadTextView.setText(onboardingPage.subheadTextResId)
        view.imageView.setImageResource(onboardingPage.imageDrawableResId)

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
        container.removeView((fragment as View))
    }
}
