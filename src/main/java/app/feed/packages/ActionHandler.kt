/*
 * Gathers the item, link, section and paging callbacks a package feed host must handle, on top of
 * the like, share and overflow-menu actions from ItemActionListener, so one object answers every
 * row.
 */
package app.feed.packages

import android.view.View
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * What the package feed's rows ask of the screen that hosts them.
 */
interface ActionHandler : ItemActionListener {
    fun onItemClicked(item: ValidItem<FeedItem>, itemView: View)
    fun onItemMenu(item: FeedItem)
    /**
     * navFrom defaults to null, and SectionLayoutView's handler then uses its own navFrom.
     */
    fun onLinkClicked(link: ValidSectionLink, navFrom: String? = null)
    fun onClickSubsection(link: ValidSectionLink)
    fun onOverflowClicked(button: View)
    fun onMetricClicked(metricType: String)
    fun onContributorsClicked()
    fun onRecommendClicked(navFrom: String)
    fun onMuteClicked()
    fun onAudioToggle(item: AudioItem<FeedItem>)
    fun optOut(franchiseItem: FranchiseItem<FeedItem>)
    fun openProfile()
    fun openUrl(url: String)
    fun onRefreshSection()
}
