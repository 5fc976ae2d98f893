package flipboard.gui

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfileView
import flipboard.gui.explore.ExploreTab
import flipboard.gui.sectiontile.TocView
import app.util.observeOnMainThread
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.bindToActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.tv.TvHomeView

/**
 * The home screen's pages under a row of tabs: the carousel of favorites (0), the followed
 * sections (1), explore with the content guide (2), the TV page (3), the profile (4) and the notifications (5). A page is
 * built the first time it is shown; the shown page is entered through restoreState and the page
 * left is released.
 */
class BottomNavController(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    private val homeCarousel: HomeCarouselController,
    targetExtras: Bundle?
) {
    private val pageContainer = FrameLayout(activity)
    private val tabBar = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.WHITE)
    }
    private val contentView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(pageContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tabBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    private val pageKeys = arrayOf("home_carousel", "toc", "explore", "flipboard_tv", "profile", "notifications")
    private val tabLabels = intArrayOf(R.string.bottom_nav_home, R.string.bottom_nav_following, R.string.bottom_nav_explore, R.string.bottom_nav_tv, R.string.bottom_nav_profile,
        R.string.notifications_title)
    private val pages = arrayOfNulls<PageContainer>(pageKeys.size)
    private val tabs = ArrayList<TextView>(pageKeys.size)

    /** The index of the page shown, or -1 before the first one is. */
    var currentPageIndex = -1
        private set

    init {
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        tabLabels.forEachIndexed { index, label ->
            val tab = TextView(activity).apply {
                setText(label)
                gravity = Gravity.CENTER
                setPadding(0, padding, 0, padding)
                // Six labels share the row: each keeps to one line, its text made smaller until it fits its share.
                maxLines = 1
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, 14, 1, TypedValue.COMPLEX_UNIT_SP)
                setOnClickListener { onTabClicked(index) }
            }
            tabs.add(tab)
            tabBar.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        navigateToPage(model.targetPageIndex, targetExtras, null)
        // The notifications tab carries the count of unread notifications, which reading them clears.
        UnreadNotificationsObserver.observeNotificationsCount(activity) { count ->
            tabs[5].text = activity.getString(R.string.notifications_title) + if (count > 0) " $count" else ""
        }
        // A board the user asked for before signing in is made once the sign-in has made them the
        // app's user.
        FlipboardManager.instance.eventBus.observable
            .observeOnMainThread()
            .bindToActivity(activity)
            .subscribe { homeCarousel.runPendingAction() }
    }

    fun getContentView(): View = contentView

    private fun onTabClicked(index: Int) {
        if (index == currentPageIndex) {
            // A tap on the shown tab brings its page back to the top.
            when (val page = pages[index]) {
                is HomeCarouselController -> page.onBackPressed()
                is TocView -> page.scrollToTop()
                is ProfileView -> page.refreshCurrentContent()
            }
        } else {
            navigateToPage(index, null, UsageEvent.NAV_FROM_BOTTOM_NAV)
        }
    }

    private fun pageAt(index: Int, extras: Bundle?): PageContainer = pages[index] ?: when (index) {
        0 -> homeCarousel
        1 -> TocView(activity, model, false)
        2 -> ExploreTab(activity, pageContainer, extras)
        3 -> TvHomeView(activity)
        5 -> flipboard.gui.notifications.NotificationListPage(activity)
        else -> ProfileView(activity)
    }.also { pages[index] = it }

    /**
     * Shows the page at [index] (an index out of range shows the carousel), entering it with
     * [extras] and [navFrom]; the page shown before is released.
     */
    fun navigateToPage(index: Int, extras: Bundle?, navFrom: String?) {
        val target = if (index in pageKeys.indices) index else 0
        if (target != currentPageIndex) {
            pages.getOrNull(currentPageIndex)?.release()
            val page = pageAt(target, extras)
            val view = page.view
            pageContainer.removeAllViews()
            (view.parent as? ViewGroup)?.removeView(view)
            pageContainer.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            currentPageIndex = target
            model.targetPageIndex = target
            tabs.forEachIndexed { i, tab -> tab.isSelected = i == target; tab.alpha = if (i == target) 1f else 0.5f }
        }
        pages[target]?.restoreState(extras, navFrom ?: UsageEvent.NAV_FROM_BOTTOM_NAV)
    }

    /** The feed items on screen: those of the carousel's page while the carousel is shown. */
    fun getFeedItems(): List<FeedItem>? = if (currentPageIndex == 0) homeCarousel.getItems() else null

    /** The usage key of the page shown; for the carousel, that of its selected page. */
    fun getCurrentPageKey(): String = if (currentPageIndex == 0) {
        homeCarousel.getAdapter().let { it.getPageTag(it.selectedPosition) }
    } else {
        pageKeys[currentPageIndex.coerceAtLeast(0)]
    }

    /** The section on screen: the carousel's selected section while the carousel is shown. */
    fun getCurrentSection(): Section? = if (currentPageIndex == 0) homeCarousel.currentSection else null

    /**
     * Back goes to the carousel's own handling while it is shown, and from any other page back to
     * the carousel; false once there is nothing left to go back to.
     */
    fun onBackPressed(): Boolean {
        if (currentPageIndex == 0) return homeCarousel.onBackPressed()
        navigateToPage(0, null, UsageEvent.NAV_FROM_BOTTOM_NAV)
        return true
    }

    fun onDestroy() {
        pages.forEach { it?.release() }
    }
}
