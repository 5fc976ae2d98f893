/*
 * Builds the profile page: a header with account actions, a metric bar, and a ViewFlipper that
 * switches between a magazine grid and a storyboard list. The init block inflates the layout,
 * wires the click handlers and fills the metric bar from counts cached in preferences.
 * restoreState then calls loadProfile, which fetches the remote metrics, writes them back to that
 * cache and loads the magazine and storyboard content. While the view is attached, it follows the
 * terms state and the session event bus to refresh the header, the login stub and the counts. The
 * contentPage field records which flipper page is shown; setContentPage, refreshCurrentContent and
 * the metric click handler all read it.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

import onboarding.TermsManager
import app.AppResources.ColorRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.util.StringFormatter
import app.events.AdSubscriber
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MetricBar
import flipboard.gui.PageContainer
import flipboard.gui.bindStringFromView
import flipboard.gui.bindViewFromView
import flipboard.gui.followers.FollowersList
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.magazinegrid.MagazineGridController
import flipboard.gui.section.magazinegrid.MagazineGridItem
import flipboard.gui.section.magazinegrid.StoryboardSection
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.fetchBoards
import flipboard.service.BoardTask
import flipboard.service.FlipboardManager
import flipboard.service.LocalCountsChanged
import flipboard.service.MagazineRequest
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserProfileUpdated
import flipboard.service.UnreadCountChanged
import flipboard.service.UserSyncRequest
import flipboard.service.SectionsChanged
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.AccountSignInHelper
import flipboard.util.NavigationUtil
import flipboard.util.SocialActions
import flipboard.util.bindToView
import flipboard.util.findActivity
import flipboard.util.FlipboardTvHelper.shouldShowThanks

class ProfileView
/**
 * onShareProfile runs only after a share has been started, which requires the user to have a
 * "flipboard" account; the default does nothing.
 */
constructor(context: Context, private val onShareProfile: () -> Unit = {}) : CoordinatorLayout(context), PageContainer {
    private val self = this

    // These delegates look up ids inside this view, which only contains them after the inflate at
    // the start of init, so they must not be read before that call.
    val profileHeaderView: ProfileHeaderView by bindViewFromView(IdRes.profile_header)
    private val headerSettingsButton: View by bindViewFromView(IdRes.profile_header_settings)
    private val headerFindFriendsButton: View by bindViewFromView(IdRes.profile_header_find_friends)
    private val headerShareProfileButton: View by bindViewFromView(IdRes.profile_header_share_profile)
    private val headerNotificationsButton: View by bindViewFromView(IdRes.profile_header_notifications)
    private val headerNotificationsDotView: View by bindViewFromView(IdRes.profile_header_notifications_dot)
    private val metricBar: MetricBar by bindViewFromView(IdRes.profile_metric_bar)
    private val viewFlipper: ViewFlipper by bindViewFromView(IdRes.profile_view_flipper)
    private val followersCountFormat: String by bindStringFromView(StringRes.followers_count_format)
    private val createMagazineFab: FloatingActionButton by bindViewFromView(IdRes.create_magazine_fab)
    // Starts at MAGAZINES, the same page that init later selects, which is why init passes
    // overrideCurrent = true to setContentPage.
    private var contentPage = BoardType.MAGAZINES

    private val prefs = AppPreferences.settingsPreferences

    private val magazineGridSection: MagazineGridController
    private val storyboardSection: StoryboardSection

    // Non-null only while the login stub is shown; the terms-state observer removes the stub and
    // clears this field once account setup is no longer pending.
    private var loginView: View? = null

    init {
        // Must run before any bound view is touched below.
        LayoutInflater.from(context).inflate(LayoutRes.profile_view, this)

        profileHeaderView.onProfileClickListener = {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        // The followers list is built from the user's uid and the name of the "flipboard" account,
        // which is null when no such account exists.
        profileHeaderView.onFollowersClickListener = {
            val followersDialog = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            followersDialog.setContentView(FollowersList(context, user.uid, user.findAccount("flipboard")?.name).contentView)
            followersDialog.show()
            UsageEvent.create(EventAction.tap_followers, EventCategory.profile).submit()
        }
        // The header is bound here and again whenever the terms state emits or a
        // UserProfileUpdated event arrives.
        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener {
            FLPreferenceActivity.startWithDialog(context)
        }
        headerFindFriendsButton.setOnClickListener {
            NavigationUtil.openFindFriends(findActivity(), FlipboardManager.instance.user.uid, "profile")
        }
        headerShareProfileButton.setOnClickListener {
            val account = FlipboardManager.instance.user.findAccount("flipboard")
            if (account != null) {
                val section = Section(account)
                SocialActions.shareSection(findActivity(), section, "profile", StringRes.share_profile)
                onShareProfile()
            }
        }
        // When shouldShowThanks() is false the button is hidden, and the unread dot is never
        // updated either, because that handler checks the same condition.
        if (shouldShowThanks()) {
            headerNotificationsButton.setOnClickListener {
                NavigationUtil.openNotifications(context, "profile")
            }
        } else {
            headerNotificationsButton.visibility = View.GONE
        }

        // The lambda returns true only for "magazineCount" and "packageCount", and only for a
        // logged-in user; the other three types always return false.
        metricBar.setMetrics(listOf(Metric("articles"), Metric("favorite"), Metric("magazineCount"), Metric("packageCount"), Metric("videos"))) { type ->
            !FlipboardManager.instance.user.isNotLoggedIn && type != "articles" && type != "favorite" && type != "videos"
        }
        // Seeds the bar from values that loadProfile cached on an earlier run, so counts appear
        // before the network answers; on first launch each count reads 0.
        metricBar.updateMetricCount("favorite", prefs.getInt("local_like_count", 0))
        metricBar.updateMetricCount("articles", prefs.getInt("local_flip_count", 0))
        metricBar.updateMetricCount("packageCount", prefs.getInt("local_storyboard_count", 0), true)
        metricBar.updateMetricCount("videos", prefs.getInt("local_video_count", 0), true)

        val recyclerView = RecyclerView(context)
        // The callback count is added to the user's allMagazines size, e.g. 4 magazines plus a
        // callback value of 2 shows 6. loadMagazines also writes this metric, so whichever update
        // runs last is the one shown.
        magazineGridSection = MagazineGridController(recyclerView, true, true) { magazineCount -> metricBar.updateMetricCount("magazineCount", FlipboardManager.instance.user.allMagazines.size + magazineCount) }
        magazineGridSection.setListener(MagazineGridListener())

        val fabTint = context.getColorCompat(ColorRes.fab_icon_tint)
        createMagazineFab.drawable.setColorFilter(fabTint, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // The cast assumes the view was created with a FlipboardActivity as its context.
            showCreateMagazineMenu((context as FlipboardActivity), false, "profile")
        }

        storyboardSection = StoryboardSection(context) {
            SectionLauncher.fromTocSection(it).startActivityForSection(context, "profile")
        }
        // setContentPage shows page.index as the displayed child, so the order of these two
        // addView calls decides which index is the grid (0) and which is the storyboards (1).
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardSection.getContentView())

        // contentPage already equals MAGAZINES, so without overrideCurrent the call would return
        // early and the FAB, the selected metric and the flipper child would never be set.
        setContentPage(contentPage, true)

        // The login stub is inflated only while account setup is pending, and sharing is hidden
        // until the terms-state observer removes the stub.
        if (AccountSignInHelper.isAccountSetupPending()) {
            val loginStub = findViewById<ViewStub>(IdRes.profile_login_stub)
            val inflatedLoginView = loginStub.inflate()
            inflatedLoginView.findViewById<View>(IdRes.profile_login_button).setOnClickListener {
                AccountLoginActivity.startForResultFrom(findActivity(), "profile", null, false, false, false, false, false, 1234) { loginResult ->
                    if (loginResult.success) {
                        // After a successful login, the magazines page is forced again so the FAB
                        // visibility is re-evaluated for the now logged-in user; then the content
                        // is reloaded.
                        setContentPage(BoardType.MAGAZINES, true)
                        loadProfile()
                    }
                }
            }
            loginView = inflatedLoginView

            headerShareProfileButton.visibility = View.GONE
        }

        // Taps are ignored entirely for a user who is not logged in.
        metricBar.onMetricClickListener = { metricType ->
            val user = FlipboardManager.instance.user
            if (!user.isNotLoggedIn) {
                when (metricType) {
                    "articles" -> {
                        UsageEvent.create(EventAction.tap_adds, EventCategory.profile).submit()
                        val account = FlipboardManager.instance.user.findAccount("flipboard")
                        account?.let {
                            val companionSection = Section(it)
                            SectionLauncher.fromSection(companionSection).startActivityForSection(context, "profile")
                        }
                    }
                    "favorite" -> {
                        UsageEvent.create(EventAction.tap_likes, EventCategory.profile).submit()
                        user.uid?.let { NavigationUtil.openLikes(context, it, "profile") }
                    }
                    "magazineCount" -> {
                        // setContentPage returns false when that page is already showing, so a
                        // second tap on the same metric scrolls the page to the top instead.
                        if (!setContentPage(BoardType.MAGAZINES)) {
                            magazineGridSection.scrollToTop()
                        }
                    }
                    "packageCount" -> {
                        if (!setContentPage(BoardType.STORYBOARDS)) {
                            storyboardSection.scrollToTop()
                        }
                    }
                    "videos" -> {
                        user.uid?.let {
                            // The slashes are percent-encoded inside the id, e.g. uid 42 gives
                            // "flipboard/list%2Fvideos%2F42".
                            val videosSectionId = "flipboard/list%2Fvideos%2F${it}"
                            SectionLauncher.fromSectionId(videosSectionId).startActivityForSection(findActivity(), "profile")
                        }
                    }
                }
            }
        }
    }

    override val view: View get() = self

    // Logs the enter event with its nav_from value, then reloads everything. Apart from a
    // successful login, this is the only caller of loadProfile.
    override fun restoreState(extras: Bundle?, navFrom: String?) {
        UsageEvent.create(EventAction.enter, EventCategory.profile).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        loadProfile()
    }

    override fun release() {
        // Unused
    }

    // Re-tapping the current page scrolls it to the top; any other BoardType value does nothing.
    fun refreshCurrentContent() {
        when (contentPage) {
            BoardType.MAGAZINES -> magazineGridSection.scrollToTop()
            BoardType.STORYBOARDS -> storyboardSection.scrollToTop()
            else -> { }
        }
    }

    // Both subscriptions are made again on every attach and are tied to this view through
    // bindToView.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On each terms-state emission the header is rebound. If setup is no longer pending and
        // the stub is still present, the stub is removed from its parent, the magazines page is
        // forced, and sharing is shown again.
        TermsManager.stateSubject.observable.observeOnMainThread()
                .doOnNext {
                    profileHeaderView.bindAccount(context)

                    if (!AccountSignInHelper.isAccountSetupPending()) {
                        loginView?.let { loginView ->
                            (loginView.parent as ViewGroup).removeView(loginView)
                            setContentPage(BoardType.MAGAZINES, true)
                            this.loginView = null
                            headerShareProfileButton.visibility = View.VISIBLE
                        }
                    }
                }
                .bindToView(this)
                .subscribe()

        // Board and magazine events reload the grid and scroll it to the given remote id, while a
        // sync reloads it without scrolling. SectionsChanged sets "follow" to the section count
        // minus one, e.g. 10 sections gives 9.
        UserSession.eventBus.observable.observeOnMainThread()
                .doOnNext { event ->
                    when (event) {
                        is BoardTask -> loadMagazines(event.boardRemoteId)
                        is MagazineRequest -> loadMagazines(event.magazineRemoteId)
                        is UserSyncRequest -> loadMagazines(null)
                        is SectionsChanged -> metricBar.updateMetricCount("follow", FlipboardManager.instance.user.sections.size - 1)
                        is UserProfileUpdated -> profileHeaderView.bindAccount(context)
                        is LocalCountsChanged -> {
                            // Only the like and flip counts are re-read from preferences here; the
                            // storyboard and video counts change only through loadProfile.
                            metricBar.updateMetricCount("favorite", prefs.getInt("local_like_count", 0))
                            metricBar.updateMetricCount("articles", prefs.getInt("local_flip_count", 0))
                        }
                        is UnreadCountChanged -> if (shouldShowThanks()) {
                            // The dot is shown only while the unread count is above zero.
                            headerNotificationsDotView.visibility = if (FlipboardManager.instance.user.unreadCount > 0) View.VISIBLE else View.GONE
                        }
                        else -> {}
                    }
                }
                .bindToView(this)
                .subscribe()
    }

    // The item id joins a prefix, the user's uid and a "-0" suffix, e.g. uid 42 gives
    // "flipboard-_posts_:m:42-0". A null or empty metrics result leaves the bar unchanged.
    private fun loadProfile() {
        // load uid-0 metrics
        val itemId = "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"
        FlipboardManager.instance.fetchCommentaryResults(listOf(itemId)) { result ->
            result.profileMetrics?.let { profileMetrics ->
                if (profileMetrics.isNotEmpty()) {
                    // post queues the updates on the view's UI thread. Each kept metric's raw
                    // value is cached in the same preference keys that init reads, and "follower"
                    // only sets the header text, formatted with the metric's display value.
                    post {
                        // Magazine count is loaded from a different source
                        // Follows count is counted locally
                        profileMetrics.filter { it.type != "follow" && it.type != "magazineCount" }.forEach { metric ->
                            when (metric.type) {
                                "articles" -> {
                                    prefs.edit().putInt("local_flip_count", metric.raw).apply()
                                    metricBar.updateMetric(metric)
                                }
                                "favorite" -> {
                                    prefs.edit().putInt("local_like_count", metric.raw).apply()
                                    metricBar.updateMetric(metric)
                                }
                                "follower" -> {
                                    profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, metric.value))
                                }
                                "packageCount" -> {
                                    prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
                                    metricBar.updateMetric(metric, true)
                                }
                                "videos" -> {
                                    prefs.edit().putInt("local_video_count", metric.raw).apply()
                                    metricBar.updateMetric(metric, true)
                                }
                            }
                        }
                    }
                }
            }
        }
        // These loads start right away and do not wait for the metrics fetch to finish.
        loadMagazines(null)
        loadStoryboards()
    }

    // Does nothing for a logged-out user. The local magazine and contributor lists are read before
    // the request, and only boards that have both a boardId and a remoteid are kept.
    private fun loadMagazines(magazineRemoteId: String?) {
        if (FlipboardManager.instance.user.isNotLoggedIn) {
            return
        }

        val magazines = FlipboardManager.instance.user.magazines
        val inviteMagazines = FlipboardManager.instance.user.contributorMagazines
        val flipClient = FlipboardManager.instance.flapClient
        val boardsRequest = flipClient.fetchBoards().subscribeOnIo()
        var boardMagazines = emptyList<TocSection>()
        // doFinally runs whether the request completes or fails, so the grid always gets the local
        // lists. On failure the board list stays empty, and the count becomes, e.g., 3 + 1 + 0 =
        // 4.
        boardsRequest.observeOnMainThread().doOnNext { flipboardBoardFeed ->
            boardMagazines = flipboardBoardFeed.results.filter { feedSection -> !(feedSection.boardId.isNullOrEmpty()) && !(feedSection.remoteid.isNullOrEmpty()) }
        }.doFinally {
            magazineGridSection.setMagazineLists(magazines, inviteMagazines, boardMagazines)
            // The scroll runs after the lists are set so that the target item exists in the grid.
            magazineRemoteId?.let { magazineGridSection.scrollToRemoteId(it) }

            metricBar.updateMetricCount("magazineCount", magazines.size + inviteMagazines.size + boardMagazines.size)
        }.subscribe(AdSubscriber())
    }

    // Does nothing for a logged-out user.
    private fun loadStoryboards() {
        if (FlipboardManager.instance.user.isNotLoggedIn) {
            return
        }
        val storyboards = FlipboardManager.instance.flapClient.network.storyboardsList
        storyboards.subscribeOnIo().observeOnMainThread().doOnNext { storyboardsList ->
            val boards = storyboardsList?.packages?.mapNotNull {
                it.toTocSection()
            } ?: emptyList()
            storyboardSection.setItems(boards)
        }.subscribe(AdSubscriber())
    }

    // Returns false without changes when the page is already current and no override is given. A
    // usage event is logged only when the page actually changes, so a forced re-apply of the same
    // page is not logged.
    private fun setContentPage(page: BoardType, overrideCurrent: Boolean = false): Boolean {
        if (!overrideCurrent && contentPage == page) {
            return false
        }
        if (contentPage != page) {
            UsageEvent.create(page.usageType, EventCategory.profile).submit()
        }

        contentPage = page
        // The FAB is visible only on the magazines page and only for a logged-in user.
        createMagazineFab.visibility = if (page != BoardType.MAGAZINES || FlipboardManager.instance.user.isNotLoggedIn) View.GONE else View.VISIBLE
        metricBar.selectedMetric = page.metricType
        viewFlipper.displayedChild = page.index
        return true
    }

    // Magazine items open through NavigationUtil and board items through SectionLauncher; any
    // other item type is ignored.
    private inner class MagazineGridListener : MagazineGridController.ItemSelectionListener {
        override fun onItemSelected(magazineGridItem: MagazineGridItem) {
            if (magazineGridItem is MagazineGridItem.MagazineItem) {
                NavigationUtil.openMagazine(context, magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is MagazineGridItem.BoardItem) {
                SectionLauncher.fromTocSection(magazineGridItem.boardInfo).startActivityForSection(context, "profile")
            }
        }
    }

}
