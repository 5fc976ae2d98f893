/*
 * Puts an ad's view into a frame container for the feed, first detaching it from any earlier
 * parent so that one ad view can move between holders. createAdContainer builds that frame with
 * the theme's container background, at full height or wrap-content height.
 */
package app.feed.packages

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import app.res.R
import app.util.getThemeColor
import flipboard.gui.MraidAdView
import flipboard.service.AdManager
import flipboard.service.Section

class AdContainerViewHolder(
    private val container: ViewGroup,
    private val adManager: AdManager
) : FeedItemViewHolder(container) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val mraidAdItemView = (packageItem as AdPackageItem).adHolder.view
        if (mraidAdItemView is MraidAdView) {
            mraidAdItemView.adManager = adManager
        }
        (mraidAdItemView.parent as? ViewGroup)?.removeView(mraidAdItemView)
        // Clears whatever ad an earlier bind left in this reused container.
        container.removeAllViews()
        container.addView(mraidAdItemView)
    }

    companion object {
        fun createAdContainer(parent: ViewGroup, adManager: AdManager, fullHeight: Boolean = false) =
            AdContainerViewHolder(
                FrameLayout(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, if (fullHeight) MATCH_PARENT else WRAP_CONTENT)
                    setBackgroundColor(parent.context.getThemeColor(R.attr.containerBackground))
                }, adManager)
    }
}
