/*
 * Runs the home screen's horizontal pager of favorite sections, whose last page is a
 * board-creation page. The constructor wires the pager, its adapter and header, restores a recent
 * saved page, and subscribes to mute, favorites and activity lifecycle events. Favorites are
 * loaded through loadSections, which picks the page to show and then may apply a just-created
 * section stored by createBoard. While scroll is locked, the new section, the add-magazine tip and
 * unlocking run in sequence. State is saved and restored through fixed Bundle keys shared by
 * onSaveInstanceState and the constructor.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import common.app.R
import app.util.StringFormatter
import app.util.getThemeColor
import app.util.inverseLerp
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.ActivityTracker.ActivityEvent
import app.util.ActivityTracker
import app.util.subscribeOnIo
import app.usage.UsageLogger
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.showFullAlert
import flipboard.gui.board.FavoritesReorderDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.board.inviteToContribute
import flipboard.gui.board.showCreateMagazineMenu
import flipboard.gui.board.showTopicCustomization
import flipboard.gui.board.submitMagazineUsageEvent
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.BoardTask
import flipboard.service.ConfigLoader
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.FlipUtil
import flipboard.util.FirstLaunchDialogs
import flipboard.util.OnboardingState
import flipboard.util.bindToActivity
import io.reactivex.rxjava3.core.Observable

/**
 * This is the horizontal scroller controller, it handles scrolling horizontally between magazines on the home screen.
 */
@SuppressLint("InflateParams")
class HomeCarouselController(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.HomeCarouselViewModel,
    savedInstanceState: Bundle?
) : PageContainer {
    /**
     * Builds the pages and reports scroll position, topic creation and reveal changes back to this
     * controller through the lambdas passed in the constructor.
     */
    private val adapter: HomeCarouselAdapter
    private val viewPager: HomeCarouselViewPager
    private val titleSlider: SlidingTitleLayout
    private val headerWrapper: View
    private val editHomeButton: View
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)

    /**
     * Retry set by createBoard when account setup is pending. It is cleared when the login result
     * fails, or after runPendingAction invokes it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Mirrors whether paging is disabled. It also gates the add-magazine tip, the back-press
     * handling, the animated sweep in loadSections and the activation tracking event.
     */
    private var scrollLocked: Boolean = false
    /**
     * Set once and never cleared in this class, so the sweep in loadSections runs at most once per
     * controller.
     */
    private var restoringSection: Boolean = false
    /**
     * Written by createBoard when a favorite is added, and consumed by applyPendingNewSection
     * after the next favorites reload.
     */
    private var pendingNewSection: NewlyAddedSection? = null
    /**
     * Stays false until the first favorites load, so early page selections do not overwrite the
     * view model's target.
     */
    private var sectionsLoaded: Boolean = false

    /**
     * Makes restoreState and release act only on a real change, so the enter event is logged once
     * per entry.
     */
    private var entered: Boolean = false

    /**
     * Set on activity stop, so the next start refreshes the visible page once.
     */
    private var pendingRefresh: Boolean = false

    /**
     * Holds some information on a section that was just added
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    init {
        viewPager = this.contentView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = this.contentView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = this.contentView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = this.contentView.findViewById(R.id.home_carousel_header_edit_home)

        // Restore view position
        var previousSectionId: String? = null
        var presenterState: Pair<Int, Bundle>? = null
        /**
         * Saved state is used only if it is younger than the configured limit. For example, a
         * limit of 300 s allows 300000 ms, so a state saved 200 s earlier is restored.
         * Bundle.getLong returns 0 when the key is missing, which makes the age equal to the whole
         * elapsed realtime.
         */
        if (savedInstanceState != null) {
            val savedSectionIdTimestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            val ageMs = SystemClock.elapsedRealtime() - savedSectionIdTimestamp
            if (ageMs < ConfigLoader.getConfig().getMaxStateRestoreAgeSeconds() * 1000) {
                previousSectionId = savedInstanceState.getString("saved_section_id")
                val presenterBundle = savedInstanceState.getBundle("section_presenter")
                if (presenterBundle != null) {
                    // Presenter state is present only when the saved page was not scrolled to the
                    // top; see onSaveInstanceState.
                    val selectedIndex = savedInstanceState.getInt("section_presenter_page")
                    presenterState = Pair(selectedIndex, presenterBundle)
                }
            }
        }

        // Tracks which of header and pager was last brought to the front
        var headerInFront = true
        /**
         * The last lambda brings the header or the pager to the front only when the reveal state
         * actually changes, so repeated callbacks do not reorder views.
         */
        adapter = HomeCarouselAdapter(
            activity, model, viewPager, titleSlider,
            { this.onScrollPositionChanged(it) },
            TOPIC_CREATE@ { info -> createBoard(info) },
            REVEALER@ { revealed ->
                if (!revealed && !headerInFront) {
                    headerWrapper.bringToFront()
                    headerInFront = true
                } else if (revealed && headerInFront) {
                    viewPager.bringToFront()
                    headerInFront = false
                }
            })
        /**
         * Handed to the adapter before it is attached, so the presenter for the saved page index
         * can start from the saved bundle.
         */
        adapter.restorePresenterState(presenterState)

        viewPager.adapter = adapter
        val pageMargin = activity.getResources().getDimensionPixelOffset(R.dimen.home_carousel_page_margin)
        viewPager.setPageMargin(pageMargin)
        viewPager.setPageMarginDrawable(ColorDrawable(
            activity.getThemeColor(
                R.attr.pageMarginColor
            )
        ))

        /**
         * Logs the tap before opening the reorder dialog. The reorder itself is picked up later
         * through the favorites event bus.
         */
        editHomeButton.setOnClickListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "edit_home")
            usageEvent.submit()
            val reorder =
                FavoritesReorderDialog(activity, UsageEvent.MethodEventData.home_carousel)
            reorder.show()
        }

        /**
         * View.post defers the first selection until after the constructor returns and the pager
         * has its adapter.
         */
        contentView.post(Runnable { selectInitialPage(model, previousSectionId) })
        val user = FlipboardManager.instance.user
        /**
         * Subscription ends with the activity through bindToActivity. Undo in the muted-source
         * dialog posts UNMUTED_SOURCE back onto this same bus, where the else branch ignores it.
         */
        user.muteBus.messages.bindToActivity(activity).subscribe { event ->
            when (event.message) {
                UserSession.MuteReason.DISINTEREST, UserSession.MuteReason.OFF_TOPIC -> FlipUtil.showSnackbarWithCallback(
                    this.contentView,
                    activity,
                    R.string.item_hidden_feedback,
                    null
                )
                UserSession.MuteReason.MUTED_ITEM -> {
                    val title = StringFormatter.format(
                        activity.getString(R.string.muted_source_title_format),
                        event.item.sourceDomain
                    )
                    val message = StringFormatter.format(
                        activity.getString(R.string.muted_source_message_format),
                        event.item.sourceDomain
                    )
                    val itemDeleted =
                        DialogBuilder.createWithText(activity, title, message, canceledOnTouchOutside = true)
                    itemDeleted.setPrimaryAction(R.string.ok_button)
                    itemDeleted.setSecondaryAction(R.string.undo_button) {
                        user.unmuteSourceDomains(listOf(event.item.sourceDomain))
                        user.muteBus.post(UserSession.MuteReasonEvent(
                            UserSession.MuteReason.UNMUTED_SOURCE,
                            event.item
                        ))
                    }
                    itemDeleted.show()
                }
                UserSession.MuteReason.FLAGGED_ITEM -> FlipUtil.showSnackbarWithCallback(
                    this.contentView,
                    activity,
                    R.string.item_flagged_feedback,
                    null
                )
                else -> {
                }
            }
        }


        /**
         * Each SectionsUpdated event reloads favorites and then tries to show a section that
         * createBoard just added.
         */
        val observable = FavoritesManager.eventBus.observable
        observable.bindToActivity(activity).subscribe {
            if (it is FavoritesManager.FavoritesEvent.SectionsUpdated) {
                loadSections { applyPendingNewSection() }
            }
        }

        // Lock horizontal scrolling while in this onboarding state
        if (OnboardingState.getOnboardingState() == 2) {
            setScrollLocked(true)
        }

        /**
         * lastRefreshMillis lives in the companion, so the 15-minute (900000 ms) throttle is
         * shared by every controller in the process. It refreshes only for users who are not
         * logged in.
         */
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastRefreshMillis > 15 * 60 * DateUtils.SECOND_IN_MILLIS
            && FlipboardManager.instance.user.isNotLoggedIn()
        ) {
            FavoritesManager.refreshFavorites()
            lastRefreshMillis = currentTime
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Starts at 0, matching the pager's initial item, so the first real selection
            // deactivates page 0's presenter.
            private var lastPosition = 0

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Deactivates the old page and activates the new one only if the activity is resumed.
            // Once sections are loaded, it records the page in the view model so a later
            // selectInitialPage returns to it. Page 0 records a null section id.
            override fun onPageSelected(position: Int) {
                if (lastPosition != position) {
                    val previousPresenter = adapter.presenterAt(lastPosition)
                    previousPresenter?.setPageActive(false, false)
                    val currentPresenter = adapter.presenterAt(position)
                    currentPresenter?.setPageActive(activity.isResumed, false)
                    lastPosition = position

                    if (position == 0) {
                        if (OnboardingState.getOnboardingState() == 1) {
                            OnboardingState.setOnboardingState(3)
                        }
                    } else if (position == adapter.lastPosition) {
                        val createBoardViewHolder = adapter.boardCreationView
                        if (createBoardViewHolder != null) {
                            createBoardViewHolder.logEnterEvent()
                        }
                    }
                    if (sectionsLoaded) {
                        if (position == adapter.lastPosition) {
                            model.targetSection = "create_board"
                            model.targetSectionId = null
                        } else {
                            model.targetSection = "section"
                            val section = if (position != 0) adapter.sectionAt(position) else null
                            model.targetSectionId = section?.remoteId
                        }
                    }
                }
            }
        })


        /**
         * Only lifecycle events for this activity are handled. A Stopped event followed by Started
         * refreshes the selected page exactly once.
         */
        val appStateEvents = ActivityTracker.eventObservable
            .filter { event -> event.activity === activity }
            .doOnNext { event ->
                when (event) {
                    is ActivityEvent.Started -> {
                        adapter.onActivityStarted()
                        if (pendingRefresh) {
                            val presenter = adapter.presenterAt(adapter.selectedPosition)
                            presenter?.refresh()
                            pendingRefresh = false
                        }
                    }

                    is ActivityEvent.Stopped -> pendingRefresh = true
                }
            }
        appStateEvents.bindToActivity(activity).subscribe()
    }

    /**
     * Arguments other than container are unused. A second call without an intervening release does
     * nothing.
     */
    override fun restoreState(savedInstanceState: Bundle?, container: String?) {
        if (!entered) {
            entered = true
            val infoBundle = Bundle()
            infoBundle.putString("source", container)
            FlipboardManager.instance.firebaseAnalytics.logEvent("home_carousel_enter", infoBundle)
            adapter.setActive(true)
        }
    }

    override fun release() {
        if (entered) {
            entered = false
            adapter.setActive(false)
        }
    }

    override val view: View
        get() = this.contentView

    fun getAdapter(): HomeCarouselAdapter {
        return adapter
    }

    /**
     * Takes one of three paths: an account-setup prompt that stores a retry, a menu for custom
     * boards, or creating or wrapping a section and adding it to favorites.
     */
    private fun createBoard(info: TopicInfo) {
        if (AccountSignInHelper.isAccountSetupPending()) {
            UsageLogger.logHint(UsageEvent.EventDataType.create_account,
                UsageEvent.MethodEventData.anonymous_user)
            val dialog = DialogBuilder.createFromResId(activity, R.string.create_account_for_boards_title,
                R.string.create_account_for_boards_message)
            dialog.setPrimaryAction(R.string.create_account_button) {
                UsageLogger.logHintTap(UsageEvent.EventDataType.create_account,
                    UsageEvent.MethodEventData.anonymous_user)
                // Captures info so runPendingAction repeats the whole call after login. A failed
                // login result clears the retry.
                pendingAction = {
                    createBoard(info)
                }
                AccountLoginActivity.startForResultFrom(activity, "boards", isLoginOnly = false,
                    requestCode = 1337) { result ->
                        if (!result.success) {
                            pendingAction = null
                        }
                    }
            }
            dialog.setSecondaryAction(R.string.not_now_button)
            dialog.show()
            return
        } else if (info is BoardsRecyclerView.CustomBoardInfo) {
            showCreateMagazineMenu(activity, true, "home_carousel", info.remoteid)
        } else {
            val dialog = LoadingDialog()
            dialog.setMessage(R.string.creating_board_message)
            dialog.show(activity, "creating_board")

            val sectionObservable: Observable<Section>
            // Topics create a board over the network and use the first result, logging success 1
            // or failure 0. Other infos are wrapped locally without any network call.
            if (info.isTopic) {
                sectionObservable = FlipboardManager.instance.flapClient.network
                    .createBoard(info.title, info.remoteid, listOf(info.remoteid))
                    .map { Section(it.results.first()) }
                    .doOnNext { section ->
                        UserSession.eventBus.emit(BoardTask(FlipboardManager.instance.user, section.remoteId))
                        submitMagazineUsageEvent("topical_board", 1, "home_carousel", section.tocSection)
                    }.doOnError { submitMagazineUsageEvent("topical_board", 0, "home_carousel") }
            } else {
                sectionObservable = Observable.just(Section(info.remoteid, "board", info.title, info.service,
                    null, false))
            }
            // Runs on the IO scheduler. The onboarding exit event is submitted before the favorite
            // is added.
            val addFavoriteStream = sectionObservable.subscribeOnIo().flatMap { section ->
                FirstLaunchDialogs.createOnboardingEvent(UsageEvent.EventAction.exit)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
                val addFavoriteObv = FavoritesManager.addFavorite(section, "board_creation")
                addFavoriteObv.doOnNext {
                    if (scrollLocked) {
                        AccountSignInHelper.trackActivatedEvent("firstlaunch")
                    }
                    // Personalization is offered only for topics whose customization type is not
                    // "none". The stored value waits for the SectionsUpdated reload to be shown.
                    pendingNewSection = NewlyAddedSection(section.remoteId, info.isTopic && info.customizationType != "none")
                }
            }
            // Results are handled on the main thread, and the loading dialog is dismissed on both
            // success and error. InvalidStateException gets its own alert and other errors get a
            // generic error dialog.
            addFavoriteStream.observeOnMainThread()
                .doAfterTerminate { dialog.dismiss() }
                .doOnError { throwable ->
                    if (throwable is InvalidStateException) {
                        showFullAlert(activity, info.title.orEmpty())
                    } else {
                        val errorDialog = AlertDialogFragment()
                        errorDialog.setTitle(R.string.create_board_error_title)
                        errorDialog.setMessage(R.string.create_board_error_message)
                        errorDialog.show(activity, "error_creating_board")
                        throwable.printStackTrace()
                    }
                }
                .subscribe(AdSubscriber())
        }
    }

    /**
     * Fetches the favorite sections and updates the adapter
     *
     * @param selectedSectionId id of the board that should be selected (or null to keep the current selection)
     * @param callback callback after the sections have been loaded and the UI has been updated
     */
    private fun loadSections(selectedSectionId: String? = null, callback: (() -> Unit)? = null) {
        val favoritesObv = FavoritesManager.fetchFavorites().subscribeOnIo().observeOnMainThread()
        favoritesObv.doOnNext { newSections ->
            val addToFront = adapter.selectedPosition == adapter.lastPosition
            val previousSection = adapter.sectionAt(adapter.selectedPosition)
            adapter.setFavorites(newSections)
            sectionsLoaded = true
            if (selectedSectionId != null) {
                val selectIndex = adapter.indexOfSection(selectedSectionId)
                // The pager moves only when indexOfSection returns something other than -2.
                if (selectIndex != -2) {
                    viewPager.setCurrentItem(selectIndex, false)
                }
            } else if (addToFront) {
                viewPager.setCurrentItem(adapter.lastPosition, false)
            } else {
                if (previousSection != null) {
                    val newIndex = adapter.indexOfSection(previousSection.remoteId, false)
                    // Otherwise the previously shown section is looked up by remote id and
                    // followed to its new index. For example, a section moved from index 3 to
                    // index 1 becomes page 1. A result outside 0..size-1 leaves the pager where it
                    // is.
                    if (newIndex in 0..(newSections.size - 1)) {
                        viewPager.setCurrentItem(newIndex, false)
                    }
                }
            }

            if (callback != null) {
                callback()
            }
        }.doOnError { obj: Throwable -> obj.printStackTrace() }.doFinally {
            // doFinally runs after both success and error. The sweep starts at page 0 and animates
            // to the last page after a 1000 ms delay.
            if (scrollLocked && !restoringSection) {
                restoringSection = true
                // jump to the first page, then animate to the last one
                viewPager.setCurrentItem(0, false)
                viewPager.scrollToPage(adapter.lastPosition, 1500, 1000L)
            }
        }.subscribe(AdSubscriber())
    }

    /**
     * Keeps the flag and the pager's swipe state in step; change both only through this method.
     */
    private fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        viewPager.setScrollEnabled(!locked)
    }

    private fun applyPendingNewSection() {
        val newSection = pendingNewSection
        if (newSection != null) {
            val id = newSection.remoteId
            val canPersonalize = newSection.canPersonalize
            // Cleared before scrolling, so another SectionsUpdated event arriving meanwhile does
            // not replay the animation.
            pendingNewSection = null
            // Jumps to the last page first, so the scroll to the new section is animated from
            // there.
            viewPager.setCurrentItem(adapter.lastPosition, false)
            viewPager.scrollToPage(adapter.indexOfSection(id), 1500) {
                // Read when the scroll completes, so it is the section actually landed on.
                val section = adapter.sectionAt(viewPager.currentItem)
                if (canPersonalize && section != null) {
                    section.setNeedsCustomization(true)
                    showTopicCustomization(activity, section, UsageEvent.MethodEventData.cover,
                        "find_your_passion") {
                        showAddMagazine()
                    }
                } else {
                    if (section != null && section.isRefreshNeeded) {
                        FeedSectionUpdater.refreshSection(section, false)
                    }
                    showAddMagazine()
                }
            }
        }
    }

    /**
     * Does nothing unless scroll is locked. Otherwise it scrolls to the last page and shows a tip.
     * Dismissing the tip or pressing either of its buttons unlocks scrolling.
     */
    private fun showAddMagazine(initialDelayMs: Long = 0L) {
        if (!scrollLocked) {
            return
        }

        val afterDone = { setScrollLocked(false) }

        viewPager.scrollToPage(adapter.lastPosition, 1500, initialDelayMs) {
            UsageLogger.logHint(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            val tip = DialogBuilder.createFromResId(activity, R.string.add_another_magazine_title,
                R.string.add_another_magazine_message, false)
            tip.setOnDismiss(afterDone)
            tip.setPrimaryAction(R.string.add_magazine_button) {
                UsageLogger.logHintTap(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                afterDone()
            }
            tip.setSecondaryAction(R.string.not_now_button) {
                afterDone()
                // take the user to the first page of the home carousel
                viewPager.scrollToPage(0, 1500)
            }
            tip.show()
        }
    }

    /**
     * Fades out the edit-home button as the scroll position approaches 0.8.
     */
    private fun onScrollPositionChanged(scrollPosition: Float) {
        // At 0.8 or beyond, the button is made INVISIBLE whatever its alpha is.
        this.editHomeButton.setAlpha(1f - inverseLerp(scrollPosition, 0f, 0.8f))
        this.editHomeButton.setVisibility(if (scrollPosition >= 0.8f) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Change the page selection depending on what was requested.
     *
     * @param model view model that holds the requested target
     * @param previousSectionId is the last section which was displayed
     */
    private fun selectInitialPage(model: HomeCarouselActivity.HomeCarouselViewModel, previousSectionId: String?) {
        // "section" uses the requested id, and a null id keeps the current selection.
        // "create_board" jumps to the last page and loads with no id, so loadSections keeps the
        // last page. Any other value returns to the saved section, or to the cover stories id when
        // none was saved.
        val targetSection: String?
        when(model.targetSection) {
            "section" -> targetSection = model.targetSectionId
            "create_board" -> {
                viewPager.setCurrentItem(adapter.lastPosition, false)
                targetSection = null
            }
            else ->
                targetSection = previousSectionId ?: "auth/flipboard/coverstories"
        }
        loadSections(selectedSectionId = targetSection)
    }

    /**
     * Handles only request code 1338 with RESULT_OK and a non-null intent. Adding to home jumps to
     * the last page and scrolls to the magazine.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && intent != null) {
            val magazineRemoteid = intent.getStringExtra("magazine_id")
            if (intent.getBooleanExtra("add_to_home", false)) {
                viewPager.setCurrentItem(adapter.lastPosition, false)
                viewPager.scrollToPage(adapter.indexOfSection(magazineRemoteid), 1500)
            }

            if (intent.getBooleanExtra("magazine_was_group", false)) {
                // The magazine is looked up among the user's magazines; if no match is found, no
                // invite is shown.
                val magazine = FlipboardManager.instance.user.magazines.find { it.remoteid == magazineRemoteid }
                if (magazine != null) {
                    magazine.inviteToContribute(activity, null, "magazine_create")
                }
            }
        }
    }

    /** Refreshes the page on show. */
    fun refresh() {
        adapter.presenterAt(adapter.selectedPosition)?.refresh()
    }

    /**
     * Clears the action after running it, so each stored retry runs at most once.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Writes the keys read back in the constructor. The timestamp uses elapsed realtime, so the
     * age check compares values from the same clock.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val id = currentSection?.remoteId
        outState.putString("saved_section_id", id)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val currentPosition = adapter.selectedPosition
        val pagePresenter = adapter.presenterAt(currentPosition)
        // Presenter state is saved only for a page that is scrolled away from the top.
        if (pagePresenter != null && !pagePresenter.isAtTop()) {
            outState.putBundle("section_presenter", pagePresenter.saveState())
            outState.putInt("section_presenter_page", currentPosition)
        }
    }

    /**
     * Both getters use the pager's current item rather than the adapter's selected position.
     */
    val currentRemoteId: String
        get() = adapter.remoteIdAt(viewPager.currentItem)

    val currentSection: Section?
        get() = adapter.sectionAt(viewPager.currentItem)

    fun getItems(): List<FeedItem> {
        return adapter.getItems()
    }

    /**
     * Returns true when it consumed the press: first it scrolls the page to the top, then it
     * returns to page 0. While scroll is locked it always returns false.
     */
    fun onBackPressed(): Boolean {
        if (!scrollLocked) {
            val currentPresenter = adapter.presenterAt(adapter.selectedPosition)
            if (currentPresenter != null && !currentPresenter.isAtTop()) {
                currentPresenter.scrollToTop()
                return true
            } else if (viewPager.currentItem != 0) {
                viewPager.currentItem = 0
                return true
            }
        }
        return false
    }

    companion object {
        private var lastRefreshMillis: Long = 0
    }
}
