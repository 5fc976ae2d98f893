/*
 * Decides at launch whether to show the home screen. If not, it forwards to a briefing or
 * first-launch flow and finishes. Otherwise it builds a carousel controller and a
 * bottom-navigation controller that share one view model. createIntent encodes an Action as intent
 * extras. onCreate reads them into the view model once and clears them, while onNewIntent passes
 * fresh extras straight to the bottom-navigation controller. A static performance trace starts in
 * onCreate and is stopped by the first stopFeedTrace call.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.FlipboardActivity
import flipboard.activities.ActivityStateViewModel
import flipboard.app.AppState
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselController
import flipboard.gui.sectiontile.TocView.TocFilterType
import flipboard.gui.sectiontile.TocView.TocSortMode
import flipboard.gui.sectiontile.TocView.TocModel
import flipboard.gui.section.SectionView
import flipboard.service.FlipboardManager
import flipboard.service.ResumeNotifier
import flipboard.service.Section
import flipboard.service.AppPreferences
import flipboard.util.BriefingLauncher
import flipboard.util.LocationHelper
import flipboard.util.NavigationUtil
import app.feed.packages.SectionLayoutView.SectionModel
import app.usage.UsageLogger
import app.util.getAndClearBundleExtra
import app.util.getAndClearIntExtra
import app.util.getAndClearStringExtra
import onboarding.TermsManager

class HomeCarouselActivity : FlipboardActivity() {

    companion object {
        // Measures the time until the home feed shows content; started in onCreate
        private var feedTrace: Trace? = null

        /**
         * Turns an optional Action into extras, and the flags replace any existing task. For
         * example, CoverStoriesAction is a SectionAction, so it sets target "section", the
         * cover-stories section id and page index 0. ContentGuideAction maps to 2, ExploreTarget
         * to 1, ProfileTarget to 4, DefaultTarget and BriefingTarget to 3, and everything else to
         * 0.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: Action? = null) =
            Intent(context, HomeCarouselActivity::class.java).apply{
                putExtra("flipboard_nav_from", navFrom)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("extra_home_carousel_target",
                    when(action){
                        is Action.SectionAction-> {
                            // The section id extra is written only for section actions; other
                            // actions leave it absent.
                            putExtra("extra_home_carousel_target_section_id", action.sectionId)
                            "section"
                        }
                        is Action.CreateBoardAction -> "create_board"
                        else -> null
                    })
                // This bundle is attached even when it stays empty; only ContentGuideAction puts
                // its group id into it.
                val extras = Bundle()
                putExtra("extra_target_page_index",
                    when(action){
                        is Action.ContentGuideAction -> {
                            extras.putString("extra_content_guide_target_group_id", action.groupId)
                            2
                        }
                        is Action.ExploreTarget -> 1
                        is Action.ProfileTarget -> 4
                        is Action.DefaultTarget, is Action.BriefingTarget -> 3
                        else -> 0
                })
                putExtra("extra_target_page_extras", extras)
            }

        /**
         * Synchronized, so concurrent callers cannot both stop the trace. Once it is cleared,
         * later calls skip both addAttributes and stop.
         */
        @Synchronized
        fun stopFeedTrace(addAttributes: (Trace) -> Unit) {
            feedTrace?.let {
                addAttributes(it)
                it.stop()
            }
            feedTrace = null
        }
    }
    sealed class Action {
        open class SectionAction(val sectionId: String) : Action()
        class CreateBoardAction : Action()
        class CoverStoriesAction : SectionAction("auth/flipboard/coverstories")
        class ContentGuideAction(val groupId: String? = null): Action()
        class ProfileTarget:Action()
        class BriefingTarget:Action()
        class DefaultTarget:Action()
        class ExploreTarget:Action()
    }
    private lateinit var homeCarouselPresenter: HomeCarouselController
    private lateinit var bottomNavUiPresenter: BottomNavController

    /**
     * Obtained through ViewModelProvider, so the same instance survives activity recreation;
     * initOnce relies on this.
     */
    private val homeCarouselViewModel: HomeCarouselViewModel by lazy { ViewModelProvider(this).get(HomeCarouselViewModel::class.java) }

    override fun createViewModel() = homeCarouselViewModel

    override fun onRefresh() {
        super.onRefresh()
        homeCarouselPresenter.refresh()
    }
    override fun getCurrentFeedItems() = bottomNavUiPresenter.getFeedItems()
    override val screenName get() = bottomNavUiPresenter.getCurrentPageKey()
    override fun getCurrentSection() = bottomNavUiPresenter.getCurrentSection()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts before super.onCreate. On the skip path below, this method does not stop the
        // trace.
        feedTrace = FirebasePerformance.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        launchedByFlipboard = true
        val session = FlipboardManager.instance

        // When the carousel is skipped, the activity finishes before any controller is assigned,
        // so later callbacks must not assume those lateinit fields are set.
        if (session.shouldSkipHomeCarousel()) {
            when {
                session.isBriefingPlus() -> BriefingLauncher.launch(this, navFrom, "briefing_plus_unknown")
                else -> {
                    AppPreferences.settingsPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                    // The original extras are copied onto the first-launch intent so its target
                    // information is carried forward.
                    startActivity(NavigationUtil.createFirstLaunchIntent(this).also { it.putExtras(intent) })
                }
            }
            finish()
            return
        } else {
            isBottomSheetEnabled = true
        }
        // Runs only for the view model's first activity. The extras are cleared as they are read,
        // so a recreated activity keeps the stored targets rather than reading them again.
        homeCarouselViewModel.initOnce {
            it.targetPageIndex = intent.getAndClearIntExtra(
                "extra_target_page_index",
                0
            )
            it.targetSection = intent.getAndClearStringExtra("extra_home_carousel_target")
            it.targetSectionId = intent.getAndClearStringExtra("extra_home_carousel_target_section_id")
        }
        // The controller must exist before BottomNavController, which takes it as a constructor
        // argument.
        homeCarouselPresenter = HomeCarouselController(this, homeCarouselViewModel, savedInstanceState)
        
        // Read outside initOnce, so on recreation the controller gets whatever is still in the
        // intent, possibly nothing.
        val targetExtras = intent.getAndClearBundleExtra("extra_target_page_extras")
        bottomNavUiPresenter = BottomNavController(this, homeCarouselViewModel, homeCarouselPresenter, targetExtras)
        setContentView(bottomNavUiPresenter.getContentView())

        touchInterceptEnabled = false
        registerOnBackPressedListener(object : BackPressedListener {
            // An open bottom sheet consumes the back press by being dismissed. Otherwise the
            // bottom-navigation controller decides whether the press is handled.
            override fun onBackPressed() = when{
                bottomSheetLayout.isSheetShowing -> bottomSheetLayout.dismissSheet().let{true}
                else -> {
                    bottomNavUiPresenter.onBackPressed()
                }
            }
        })
        // The launch source is cleared after reading, so a widget tap is logged once per intent.
        if (intent.getAndClearStringExtra("launch_from") == "widget") {
            UsageLogger.logWidgetTap(intent,"auth/flipboard/coverstories",null,null)
        }

        // An expired user session has its expiration info reset to null.
        session.user.also { userSession ->
            if (userSession.hasExpired(System.currentTimeMillis()))
                userSession.setExpirationInfo(null)
        }

        TermsManager.showTermsDialog(this, "home_carousel")

        // The location soft prompt is skipped when arriving from the first-launch flow.
        if (navFrom != "firstlaunch") {
            LocationHelper.showSoftPrompt(this, "app_launch")
        }
    }

    override fun onDestroy() {
        // Guarded because the skip path in onCreate finishes without creating this controller.
        if (::bottomNavUiPresenter.isInitialized) bottomNavUiPresenter.onDestroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Extras are read and cleared even if the controller is missing, so a stale target is
        // never applied later.
        val targetPageIndex = intent.getAndClearIntExtra("extra_target_page_index", 0)
        val targetPageExtras = intent.getAndClearBundleExtra("extra_target_page_extras")
        val navigatedFrom = intent.getAndClearStringExtra("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) bottomNavUiPresenter.navigateToPage(targetPageIndex, targetPageExtras, navigatedFrom)
    }

    override fun onResume() {
        super.onResume()
        ResumeNotifier.onActivityResumed(this)
        // Posted so the shown notification runs on a later pass of the main thread's message loop,
        // not during onResume.
        contentView.post { AppState.onActivityShown(this) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This dereferences the carousel controller without an initialization check, unlike
        // onDestroy and onNewIntent.
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Holds navigation targets plus section and table-of-contents state shared by both
     * controllers. Its maps are keyed by Section and live as long as the view model.
     */
    class HomeCarouselViewModel : ActivityStateViewModel(), SectionModel, TocModel {
        private var initialized = false
        // Runs the initialization only for the first activity that uses this view model
        fun initOnce(initialization: (HomeCarouselViewModel) -> Unit) {
            if(!initialized) {
                initialized =true
                initialization(this)
            }
        }
        /**
         * These fields are set from intent extras once by initOnce, and stay null or 0 when no
         * extra was supplied.
         */
        var targetSection: String? = null
        var targetSectionId: String? = null
        var targetPageIndex = 0

        /**
         * These defaults show all sections, with an empty query, in user-defined order and not
         * reorderable.
         */
        override var isPreselectConsumed = false
        override var isReorderable = false

        override val sectionViews = mutableMapOf<Section, SectionView>()

        override val pageName: String = "home_carousel"

        override val sectionEnabled = mutableMapOf<Section, Boolean>()
        override val sectionTitles = mutableMapOf<Section, String>()

        override var filterType: TocFilterType = TocFilterType.ALL

        override var query: CharSequence = ""

        override var sortMode: TocSortMode = TocSortMode.USER_DEFINED
    }
}
