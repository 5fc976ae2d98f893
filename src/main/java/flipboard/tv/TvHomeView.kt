/*
 * Runs the TV home page: it inflates the layout, wires the following, manage-subscription and
 * pull-to-refresh controls, and fills a vertical RecyclerView through HomeAdapter. loadContent
 * fetches the premium content guide and refreshes the feed sections in parallel, zips the two
 * results and hands them to the adapter on the main thread, while a refreshing flag blocks
 * overlapping loads. Loads start from restoreState, pull-to-refresh, ThanksEligibilityChanged and
 * UserOnlyState events; SectionsChanged only updates the following button. Event subscriptions are
 * tied to the view through bindToView.
 */
package flipboard.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.res.R
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.PageContainer
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserOnlyState
import flipboard.service.SectionsChanged
import flipboard.util.ThanksEligibilityChanged
import flipboard.util.FlipboardTvHelper as ThanksHelper
import flipboard.util.bindToView
import flipboard.util.isPremiumSection
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.PublishSubject

@SuppressLint("InflateParams")
class TvHomeView(val activity: FlipboardActivity) : PageContainer {
    /**
     * Inflated without a parent, which the InflateParams suppression on the class covers.
     */
    override val view: View = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, null)

    /**
     * Implemented by itemListener and passed through HomeAdapter to every holder.
     */
    interface EventHandler {
        fun onItemClicked(item: ValidItem<FeedItem>, sectionId: String, itemView: View)

        fun onSectionLinkClicked(sectionLink: ValidSectionLink)
    }

    /**
     * Assigned in init; updateFollowingButton reads it, so its assignment must come before that
     * call.
     */
    private val followingButton: View
    private val adapter: HomeAdapter
    private val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Routes item taps to the item navigator and section-link taps to a section screen.
     */
    private val itemListener = object : EventHandler {
        override fun onItemClicked(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
            // Looks up the user's section for the carousel's remoteId, so the item opens in the
            // context of that section.
            val itemContainerSection = FlipboardManager.instance.user.findSectionByRemoteId(sectionId)
            SectionItemNavigator.routeItem(
                item = item,
                section = itemContainerSection,
                pagesSinceLastAd = 0,
                positionInRoundUpCarousel = null,
                activity = activity,
                launchedByFlipboard = false,
                anchorView = itemView,
                navFrom = "flipboard_tv_home"
            )
        }

        override fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
            // The configured local TV remoteId opens its own activity; any other link goes through
            // SectionLauncher.
            if (sectionLink.remoteId == ConfigLoader.getConfig().flipboardTvLocalRemoteId) {
                FlipboardLocalTvActivity.launcher.launch(activity)
            } else {
                val sectionLauncher = SectionLauncher.fromValidSectionLink(sectionLink)
                sectionLauncher.startActivityForSection(activity, "flipboard_tv_home")
            }
        }
    }

    /**
     * Order matters here: followingButton is set before updateFollowingButton runs, and the
     * adapter exists before the RecyclerView gets it.
     */
    init {
        val followingButton = view.findViewById<View>(R.id.following_button)
        followingButton.setOnClickListener {
            FlipboardTvTocActivity.start(activity, "flipboard_tv_home")
        }
        this.followingButton = followingButton

        adapter = HomeAdapter(activity, itemListener)

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_indicator)
        // A pull-to-refresh during a running load is ignored by the guard in loadContent.
        swipeRefreshLayout.setOnRefreshListener { loadContent() }
        this.swipeRefreshLayout = swipeRefreshLayout

        val manageButton = view.findViewById<View>(R.id.manage_subscription_button)
        // Visibility is decided once at construction; later eligibility events reload content but
        // do not revisit this button.
        if (ThanksHelper.hasAllSubscription() || ThanksHelper.hasNoneSubscription()) {
            manageButton.visibility = View.VISIBLE
            manageButton.setOnClickListener {
                ThanksHelper.openManageSubscriptions(activity, "flipboard_tv_home")
            }
        } else {
            manageButton.visibility = View.GONE
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Sets the initial visibility; later SectionsChanged events call it again.
        updateFollowingButton()

        // Only ThanksEligibilityChanged reloads content; other events on this bus are ignored.
        ThanksHelper.eventBus.observable
            .observeOnMainThread()
            .doOnNext {
                if (it is ThanksEligibilityChanged) {
                    // Reload contents.
                    loadContent()
                }
            }
            .bindToView(view)
            .subscribe()
        UserSession.eventBus.observable
            .observeOnMainThread()
            .doOnNext {
                // UserOnlyState triggers a full reload, SectionsChanged only toggles the following
                // button, and every other event is ignored.
                when (it) {
                    is UserOnlyState -> {
                        loadContent()
                    }
                    is SectionsChanged -> {
                        // A SectionsChanged event only re-checks the following button. It does not
                        // reload content.
                        updateFollowingButton()
                    }
                    else -> {}
                }
            }
            .bindToView(view)
            .subscribe()
    }

    /**
     * Set true when a load starts and cleared in doFinally.
     */
    private var refreshing = false

    private fun loadContent() {
        // A second call while a load is in flight returns at once instead of starting a parallel
        // load.
        if (refreshing) return
        refreshing = true
        swipeRefreshLayout.isRefreshing = true
        // The group list depends on the subscription at call time, so each reload can switch
        // between the two lists.
        val contents = if (ThanksHelper.hasAllSubscription()) {
            ConfigLoader.getConfig().flipboardTvHomeContents
        } else {
            ConfigLoader.getConfig().flipboardTvHomeContentsNoSub
        }
        val configUpdateSingle = FlipboardManager.instance.flapClient.network.fetchPremiumContentGuide()
            .subscribeOnIo()
        // toSerialized makes the subject's onNext calls thread-safe, whatever thread the section
        // refresh reports from.
        val feedSectionUpdateSubject = PublishSubject.create<List<Section>>()
            .toSerialized()
        // zip emits only once both sources have emitted, pairing the guide response with the
        // refreshed feed sections.
        Observable.zip(
            configUpdateSingle,
            feedSectionUpdateSubject,
            BiFunction { configUpdate, feedSections -> configUpdate to feedSections }
        )
            .observeOnMainThread()
            .doOnNext { (configUpdate, feedSections) ->
                adapter.updateContents(
                    contents,
                    feedSections,
                    configUpdate.sections
                        ?.firstOrNull { it.isGroup("premium") }
                        ?.sections
                )
            }
            .doFinally {
                refreshing = false
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe(AdSubscriber())
        // Only groups with a remoteId that resolves to one of the user's sections are refreshed.
        val feedSections = contents.mapNotNull { it.remoteId?.let { FlipboardManager.instance.user.findSectionByRemoteId(it) } }
        // This must start after the zip subscribes above, because a PublishSubject does not replay
        // values emitted before subscription.
        FeedSectionUpdater.refreshSections(
            sectionsToUpdate = feedSections,
            wasAutoRefresh = false,
            fetchSize = 30,
            refreshObserver = feedSectionUpdateSubject
        )
    }

    private fun updateFollowingButton() {
        // The button shows when at least one of the user's sections is premium.
        followingButton.visibility = if (FlipboardManager.instance.user.sections.any { isPremiumSection(it) }) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Every restore starts a full load; savedState is not read.
     */
    override fun restoreState(savedState: Bundle?, usageTracker: String?) {
        loadContent()
    }

    /**
     * Event subscriptions end through bindToView, so there is nothing to release here.
     */
    override fun release() {
        // no op
    }
}
