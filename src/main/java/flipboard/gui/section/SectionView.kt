package flipboard.gui.section

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.board.BoardPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.space.SectionSpacePresenter
import flipboard.util.FlipUtil
import flipboard.util.SocialActions

/**
 * Shows a section as pages flipped one at a time: the paginator groups the section's items into pages, the adapter
 * builds a page for each group and the flip view shows them.
 *
 * @param navFrom where the user came from, for usage events
 * @param parentSection the section whose subsections (tabs) [section] is one of, if any
 * @param initialSection the section the screen was opened from, for usage events
 * @param initialItem the item the screen was opened from, for usage events
 * @param showsCover whether the first page is the cover made from the first three stories
 * @param subsections the tabs of [parentSection], shown above the first page when [showSubsectionBar] is set
 * @param subsectionsFilter state of the subsections bar shared with the presenter around this one
 * @param onSubsectionSelected called with the tab the user picks
 * @param followButtonEnabled whether the header offers following the section
 * @param mraidFullBleedEnabled whether MRAID ads may take a whole page without header
 * @param flippingEnabled whether the user may flip the pages (see [isEnabled])
 * @param showSubsectionBar whether the first page carries the subsections bar
 * @param hasTopMargin whether the pages start below the status bar and a toolbar laid over them
 * @param standalone whether the section fills a screen of its own, rather than a page of the home carousel
 * @param getActivity the activity showing the section
 */
class SectionView(
    private val navFrom: String,
    private val parentSection: Section?,
    initialSection: Section?,
    initialItem: FeedItem?,
    showsCover: Boolean,
    override val section: Section,
    subsections: List<ValidSectionLink>?,
    subsectionsFilter: SectionSpacePresenter.ParcelHolder?,
    onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    followButtonEnabled: Boolean,
    mraidFullBleedEnabled: Boolean,
    private val flippingEnabled: Boolean,
    showSubsectionBar: Boolean,
    hasTopMargin: Boolean,
    standalone: Boolean,
    private val getActivity: () -> FlipboardActivity
) : BoardPresenter {
    private val activity: FlipboardActivity = getActivity()

    val flipView = FlipView(activity)

    /** The view to add to the screen: the flip view itself. */
    val contentView: View
        get() = flipView

    private val usageTracker = SectionUsageTracker(standalone, !standalone, section, initialSection, initialItem)

    private var fullscreen = false

    /** Opens the item a page's view holds in its tag. */
    private val itemClickListener = View.OnClickListener { view ->
        val item = (view.tag as? FeedItem)?.toValidItem() ?: return@OnClickListener
        SectionItemNavigator.openItem(item, section, paginator.adManager.getPagesSinceLastAd(), null, activity, true, view, navFrom, false)
        paginator.similarArticleHandler.loadMoreStories(view.tag as FeedItem, paginator)
    }

    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { menuItem: MenuItem ->
        when (menuItem.itemId) {
            R.id.menu_block -> {
                SocialActions.toggleBlock(section, activity)
                true
            }
            R.id.menu_report_user -> {
                SocialActions.UserFlagger.showReportUserDialog(activity, section.userId!!, null, section)
                true
            }
            R.id.menu_profile_link -> {
                val link = section.meta.profileSectionLink
                if (link != null) {
                    SectionLauncher.fromSectionLink(link).openSection(activity, navFrom)
                }
                link != null
            }
            R.id.menu_checkout -> {
                val url = section.meta.ecommerceCheckoutURL
                if (url != null) {
                    FlipUtil.openDetailUrl(activity, url, navFrom)
                }
                url != null
            }
            else -> false
        }
    }

    private val adapter: SectionViewAdapter = SectionViewAdapter(
        activity,
        section,
        parentSection,
        subsections,
        subsectionsFilter,
        onSubsectionSelected,
        itemClickListener,
        menuItemClickListener,
        View.OnClickListener { activity.onBackPressed() },
        View.OnClickListener { flipView.currentPageIndex = 0 },
        { usageTracker.addPendingFlips(1) },
        navFrom,
        mraidFullBleedEnabled,
        followButtonEnabled,
        !activity.launchedByFlipboard,
        usageTracker,
        showSubsectionBar
    ) { paginator.removeFlippedAwayAd(this) }

    private val paginator: SectionPaginator = SectionPaginator(
        section,
        { groups -> adapter.groups = groups },
        section.isTopic,
        { getActivity() },
        showsCover,
        RelatedStoriesLoader(),
        usageTracker,
        navFrom
    )

    init {
        if (hasTopMargin) {
            flipView.setPadding(0, activity.resources.getDimensionPixelSize(R.dimen.status_bar_and_toolbar_height), 0, 0)
        }
        flipView.addPageSelectedListener { page, fromSwipe ->
            if (fromSwipe) {
                usageTracker.addPendingFlips(1)
            }
            usageTracker.incrementViewCount()
            paginator.onPageSelected(page)
            paginator.updateCurrentPage(page)
            applyFullscreen()
        }
        flipView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            paginator.setScreenSize(right - left, bottom - top - flipView.paddingTop)
        }
    }

    private fun applyFullscreen() {
        (flipView.currentView as? SectionPage)?.headerView?.visibility = if (fullscreen) View.GONE else View.VISIBLE
    }

    /* BoardPresenter */

    override val isEnabled: Boolean
        get() = flippingEnabled

    override val isAttached: Boolean
        get() = flipView.isAttachedToWindow

    override val saveState: Bundle?
        get() = Bundle().apply {
            putBundle("paginator", paginator.saveState())
            putInt("page", flipView.currentPageIndex)
        }

    override val isFirstPage: Boolean
        get() = flipView.currentPageIndex == 0

    /** The pages are flipped, never laid out as the package feed. */
    override val isDisplayed: Boolean
        get() = false

    override val nglState: Boolean
        get() = false

    override val currentItems: List<FeedItem>?
        get() = adapter.groups.getOrNull(flipView.currentPageIndex)?.items

    override fun onCreate(savedInstanceState: Bundle?) {
        paginator.restoreState(savedInstanceState?.getBundle("paginator"))
        flipView.adapter = adapter
        savedInstanceState?.let { flipView.currentPageIndex = it.getInt("page") }
        usageTracker.reportSectionEnter(section, navFrom)
        paginator.entered = true
    }

    override fun getBundle(): Bundle? = saveState

    override fun scrollToPosition(position: Int) {
        flipView.currentPageIndex = position
    }

    override fun setCurrentPage(pagePosition: Int) {
        flipView.currentPageIndex = pagePosition
    }

    override fun reloadCurrentPage() {
        adapter.notifyDataSetChanged()
    }

    override fun getFeedItems(): MutableList<FeedItem> = paginator.groups.flatMap { it.items }.toMutableList()

    override fun clearFeedItems() {
        paginator.groups = emptyList()
    }

    override fun setRefreshing(isRefreshing: Boolean, animate: Boolean) {
        if (isRefreshing) {
            paginator.addLoadingGroup()
        }
    }

    override fun refreshItems() {
        FeedSectionUpdater.refreshSection(section, false)
    }

    override fun setFullscreen(fullscreen: Boolean, animate: Boolean) {
        this.fullscreen = fullscreen
        applyFullscreen()
    }

    override fun setFlipOpen(open: Boolean, animate: Boolean) {
        setActive(open, animate)
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        if (active) {
            usageTracker.resume()
            paginator.entered = true
        } else {
            usageTracker.pause()
        }
    }

    override fun isEmpty(): Boolean = !paginator.hasRegularPages() && !paginator.isFavoriteCoverShown

    override fun isReady(): Boolean = flipView.adapter != null && !section.isUpdating

    override fun onStop() {
        usageTracker.reportSectionView(section, navFrom)
    }

    override fun onRestart() {
        usageTracker.reportSectionEnter(section, navFrom)
    }

    override fun onDestroy() {
        paginator.destroy()
        flipView.adapter = null
    }
}
