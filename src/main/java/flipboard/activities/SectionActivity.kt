/*
 * Shows one section's feed: onCreate looks up the section named in the intent, subscribes to its
 * changes and, when the section must load first, waits for its first End or Failure update before
 * binding. Binding either opens a preselected single-URL item and closes the screen, or builds a
 * space presenter or a flip-view SectionView and adds its content view to the wrapper. Lifecycle
 * calls go to whichever presenter exists, and a resume that arrives before the presenter is built
 * is held in pendingResume and replayed once it is. The two subscription lists are disposed at
 * different times: the load subscription when the section is shown, the section-change one in
 * onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import app.feed.packages.SectionLayoutView
import app.res.R
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import flipboard.app.AppState
import flipboard.gui.bindView
import flipboard.gui.board.BoardPresenter
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.MagazineInviteManager
import flipboard.gui.section.PullToRefreshPage
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.SectionSpacePresenter
import flipboard.util.ActivityConsumer
import flipboard.util.bindToActivity
import io.reactivex.rxjava3.disposables.Disposable

class SectionActivity : FlipboardActivity() {
    /**
     * Obtained through ViewModelProvider, so it outlives a configuration change and keeps the
     * nav-from value and the preselect flag; createViewModel returns this same instance.
     */
    private val viewModel: SectionViewModel by lazy {
        ViewModelProvider(this).get(SectionViewModel::class.java)
    }
    /**
     * Left unassigned when onCreate returns early for a finishing activity, which is why onDestroy
     * and onDetachedFromWindow check isInitialized before touching it.
     */
    private lateinit var section: Section
    /**
     * Null until showSection runs, so getCurrentFeedItems returns null and the lifecycle calls
     * below skip the presenter until then.
     */
    private var presenter: BoardPresenter? = null

    private val sectionFrame: ViewGroup by bindView(R.id.section_frame)
    private val loadingView: ProgressBar by bindView(R.id.section_loading)

    /**
     * Set by onResume when no presenter exists yet, cleared by onPause, and consumed by
     * showSection, so a screen paused before it finishes loading is not activated.
     */
    private var pendingResume: Boolean = false
    /**
     * Set in onStop and read in onStart, so presenter.onRestart runs only when the activity
     * restarts after a stop, not on its first start.
     */
    private var wasStopped: Boolean = false

    private fun showSection(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        loadingView.setVisibility(View.GONE)
        sectionFrame.removeView(loadingView)

        // Setup has been completed, so remove item event subscriptions.
        for (subscription in itemEventSubscriptions) {
            subscription.dispose()
        }
        // Disposing the load subscription here means later End or Failure updates do not call
        // bindSection again, which would add a second content view.
        itemEventSubscriptions.clear()

        // Resolve the section and item this screen was opened from.
        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        // Null when the intent has no nav-from section id or the user has no section with that id;
        // nextItem is then null as well.
        val nextSection = navFromSectionId?.let { FlipboardManager.instance.user.findSectionByRemoteId(it) }
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val nextItem: FeedItem? = nextSection?.findItemByIdOrOriginal(navFromItemId)

        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        // Equivalent to openedFromSeneca || launchedFromSamsung || !launchedByFlipboard; for
        // example, launched by Flipboard with neither of the other flags set gives false.
        val enableFlipping = !(!openedFromSeneca && !launchedFromSamsung && launchedByFlipboard)

        val contentView: View
        // Phones and special views get the space presenter; every other section is shown in a
        // SectionView with a flip view.
        if (FlipboardManager.instance.isPhone || section.isSpecialView) {
            if (section.isBundle || section.nglFeedConfig != null) {
                // Forces dark mode through this activity's own AppCompat delegate, for bundles and
                // for sections with an nglFeedConfig.
                delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

            val presenter = SectionSpacePresenter(
                this,
                viewModel,
                section,
                navFrom,
                nextSection,
                nextItem,
                enableFlipping,
                false,
                resources.getDimensionPixelSize(R.dimen.section_actionbar_height),
                true
            )
            contentView = presenter.contentView
            this.presenter = presenter
        }  else {
            val presenter = SectionView(
                navFrom,
                null,
                nextSection,
                nextItem,
                true,
                section,
                null,
                null,
                null,
                !FlipboardManager.instance.user.shouldDeferSync(),
                !section.isTransient,
                enableFlipping,
                false,
                false,
                true
            ) { this@SectionActivity }
            // Stored on the activity's flipView field so code outside this block can reach the
            // page flipper.
            flipView = presenter.flipView
            // A pull past the first page refreshes the section, as the refresh layout around a phone's pages does.
            presenter.flipView.pullToRefreshPage = layoutInflater.inflate(R.layout.pull_to_refresh_page, presenter.flipView, false) as PullToRefreshPage
            presenter.flipView.onPullToRefresh = presenter::refreshItems
            contentView = presenter.contentView
            this.presenter = presenter
        }
        // Added to section_view_wrapper; sectionFrame only held the loading spinner removed above.
        findViewById<ViewGroup>(R.id.section_view_wrapper).addView(contentView)
        // Receives the bundle onSaveInstanceState stored under "section_presenter", or null on a
        // first launch or when nothing was saved.
        this.presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))

        // Replays a resume that arrived before the presenter existed.
        if (pendingResume) {
            pendingResume = false
            presenter?.setActive(true, true)
        }
    }

    private fun bindSection(savedInstanceState: Bundle?) {
        if (isSingleUrl) {
            // For a single-URL section, open its preselected item directly.
            val item = section.items.firstOrNull()?.toValidItem()
            // The flag lives in the view model, so the preselected item opens only once, even if
            // binding runs again.
            if (item?.legacyItem?.preselected == true && !viewModel.isPreselectConsumed) {
                viewModel.isPreselectConsumed = true
                SectionItemNavigator.openItem(item, section, 0, null, this, true, null, viewModel.navFromValue, false)
                // Suppresses the transition animation, so finishing this screen right after
                // opening the item does not animate.
                overridePendingTransition(0, 0)
                finish()
            } else {
                showSection(section, viewModel.navFromValue, savedInstanceState)
            }
        } else {
            showSection(section, viewModel.navFromValue, savedInstanceState)
        }
    }

    private val itemEventSubscriptions: MutableList<Disposable> = mutableListOf()
    private val sectionSubscriptions: MutableList<Disposable> = mutableListOf()

    /**
     * True when the section's remote id contains the text "singleurl" anywhere.
     */
    private val isSingleUrl: Boolean
        get() = section.remoteId.contains("singleurl")

    override fun onCreate(savedInstanceState: Bundle?) {
        // A finishing activity skips all setup and calls super with null, so no saved state is
        // restored.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }

        // Get the section from intent.
        val navFrom = intent.getStringExtra("extra_nav_from")
        val sectionId = intent.getStringExtra("extra_section_id")
        section = FlipboardManager.instance.user.findSectionByRemoteId(sectionId)
        super.onCreate(savedInstanceState)
        viewModel.navFromValue = navFrom

        isBottomSheetEnabled = true
        setContentView(R.layout.section_activity)
        flipboard.gui.section.header.ConfirmEmailHeaderView.showIfRequested(this, section)

        // Tints the indeterminate spinner brand red.
        loadingView.indeterminateDrawable.setColorFilter(this.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)

        // Invite accepted.
        val sectionChangeSubscriber = AdSubscriber<Section.SectionChange>()
        section.changesObservable.observeOnMainThread()
                .doOnNext { change ->
                    if (change is Section.SectionChange.InviteAccepted) {
                        MagazineInviteManager.handleInviteOnLaunch(this, section, change.invite)
                    }
                }
                .bindToActivity(this)
                .subscribeWith(sectionChangeSubscriber)
        // Kept until onDestroy, unlike the load subscription, which showSection disposes.
        sectionSubscriptions.add(sectionChangeSubscriber)

        // Only a section with no feed type that is not transient is loaded before it is shown; all
        // others are bound at once.
        if (section.feedType == null && !section.isTransient) {
            val itemEventSubscriber = AdSubscriber<Section.Emission>()
            section.updates.observable.observeOnMainThread()
                    .doOnNext { emission ->
                        // Show section after first successful load or after the first error.
                        if (emission is Section.Emission.End || emission is Section.Emission.Failure) {
                            bindSection(savedInstanceState)
                        }
                    }
                    .bindToActivity(this)
                    .subscribeWith(itemEventSubscriber)
            itemEventSubscriptions.add(itemEventSubscriber)

            // Subscribing before the update starts keeps its first End or Failure from being
            // missed.
            FeedSectionUpdater.updateFeed(section, false, isSingleUrl)
        } else {
            bindSection(savedInstanceState)
        }

        // Closes this screen whenever a profile request or board removal event is posted on the
        // session bus.
        UserSession.eventBus.observable.filter(BoardRemovedFilter)
                .bindToActivity(this).observeOnMainThread()
                .doOnNext { finish() }
                .subscribe()
    }

    override val screenName = "section"
    override fun getCurrentFeedItems(): List<FeedItem>? = presenter?.currentItems()
    override fun getCurrentSection(): Section = section
    override fun createViewModel() = viewModel

    override fun onDestroy() {
        for (subscription in sectionSubscriptions) {
            subscription.dispose()
        }
        sectionSubscriptions.clear()

        // Clears ad metrics held on the section, which other screens can also look up by id.
        if (::section.isInitialized) section.adMetrics = null
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passes a null item, so only the section is given to markItemRead.
        if (::section.isInitialized) FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so a resume still pending from before this pause is not replayed by showSection.
        pendingResume = false
        presenter?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        // the first run's check has closed the screen that onCreate left unbound
        if (isFinishing) return
        if (presenter == null) {
            pendingResume = true
        } else {
            presenter?.setActive(true, true)
        }
        // Posted so AppState hears of the activity after the work already queued on the main
        // thread has run.
        sectionFrame.post {
            AppState.onActivityShown(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves nothing when the presenter is missing or empty, so showSection then starts it with
        // a null bundle.
        val presenterState = presenter?.saveState()?.takeIf { presenter?.isEmpty() == false }
        presenterState?.let {
            outState.putBundle("section_presenter", it)
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.launch(this, null)
        // Returning true consumes the search request after opening the phone search screen.
        return true
    }

    override fun onStart() {
        super.onStart()

        // Clean up the backstack.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // After a 300 ms delay, finishes every other open SectionActivity, then removes the
            // extra so a later onStart does not repeat it.
            FlipboardManager.instance.runDelayedFunction(300) {
                forEachInstance(SectionActivity::class.java, object : ActivityConsumer<SectionActivity> {
                    override fun accept(activity: SectionActivity) {
                        if (activity != this@SectionActivity) {
                            activity.finish()
                        }
                    }
                })
                intent.removeExtra("should_finish_other_section_activities")
            }
        }

        if (wasStopped) {
            presenter?.onRestart()
            wasStopped = false
        }
    }

    override fun onStop() {
        // Set before super.onStop so the next onStart knows to call presenter.onRestart.
        wasStopped = true
        super.onStop()
    }

    companion object {
        /**
         * Writes the extras that onCreate, showSection and onStart read; both nav-from ids may be
         * null, and then showSection has no previous section or item.
         */
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?,
            shouldFinishOtherSectionActivities: Boolean
        ) = Intent(context, SectionActivity::class.java).apply {
            putExtra("extra_section_id", sectionId)
            putExtra("extra_nav_from", navFrom)
            putExtra("extra_nav_from_section_id", navFromSectionId)
            putExtra("extra_nav_from_item_id", navFromItemId)
            putExtra("should_finish_other_section_activities", shouldFinishOtherSectionActivities)
        }
    }

    class SectionViewModel : ActivityStateViewModel(), SectionLayoutView.SectionModel {
        /**
         * Stays "unknown" until onCreate copies the intent's nav-from extra into it.
         */
        override var navFromValue: String = "unknown"
        override var isPreselectConsumed: Boolean = false
        override val savedItemIds: MutableMap<Section, String?> = mutableMapOf()
        override val shownInitialAd: MutableMap<Section, Boolean?> = mutableMapOf()
        override val sectionLayouts: MutableMap<Section, SectionUsageTracker?> = mutableMapOf()
    }
}
