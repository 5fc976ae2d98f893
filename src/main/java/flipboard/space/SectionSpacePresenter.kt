/*
 * Shows one section screen inside contentView and swaps in a new inner BoardPresenter whenever a
 * different section is loaded. That inner presenter is either a SectionLayoutView or a SectionView
 * flip view wrapped in a pull-to-refresh layout. onCreate refreshes the root section and reads its
 * sidebar groups for a tabs group; if one is found, the first tab is loaded, possibly with the
 * subsections bar listing the tabs, and otherwise the root section itself is loaded. Almost every
 * BoardPresenter call is forwarded to innerPresenter, with fixed defaults until the first
 * loadSection has run. currentSection, the remembered fullscreen flag, the bar offset and one
 * ParcelHolder are kept across these swaps.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.experiments2.NglExperiment
import app.feed.packages.SectionLayoutView
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle4.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardPresenter
import flipboard.gui.section.SectionView
import flipboard.gui.SectionRefreshLayout
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.service.isCompactLayout
import flipboard.util.CrashReporter
import flipboard.util.FlipUtil
import flipboard.util.bindTo
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * InflateParams is suppressed for the parentless inflate of contentView below.
 */
@SuppressLint("InflateParams")
class SectionSpacePresenter(
        private val activity: FlipboardActivity,
        private val model: SectionLayoutView.SectionModel,
        private val rootSection: Section,
        private val navFrom: String,
        private val initialSection: Section? = null,
        private val feedItem: FeedItem? = null,
        private val showSidebar: Boolean,
        private val hasTopMargin: Boolean,
        private val refreshOffset: Int,
        private val showInActivity: Boolean,
        private val stateCallback: ((Boolean) -> Unit)? = null
) : BoardPresenter {

    /**
     * A page of the home carousel: [section] shown from its start with flipping on, below the carousel's top bar of
     * [topBarHeight] pixels, where the pull-to-refresh spinner shows too. The pages leave room for the status bar and
     * a toolbar unless [noSpaceInsetForBackButton]; the title pill (the subsections bar) is hidden when
     * [hideTitlePill]. This presenter draws no status bar scrim, so [disableStatusBarScrim] changes nothing here.
     * [onFlipOpenStateChanged] is told whether the section is flipped open past its first page.
     */
    constructor(
        activity: FlipboardActivity,
        model: SectionLayoutView.SectionModel,
        section: Section,
        source: String,
        hideTitlePill: Boolean,
        noSpaceInsetForBackButton: Boolean,
        topBarHeight: Int,
        disableStatusBarScrim: Boolean,
        onFlipOpenStateChanged: (Boolean) -> Unit
    ) : this(activity, model, section, source, null, null, true, !noSpaceInsetForBackButton, topBarHeight, false, onFlipOpenStateChanged) {
        // The secondary constructor body runs after the primary constructor and all property
        // initializers, so subsectionsBar already exists here.
        if (hideTitlePill) {
            subsectionsBar.visibility = View.GONE
        }
    }

    /**
     * The view is inflated without a parent, so the owner must add it to its own container.
     */
    val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.topic_space_items, null) as ViewGroup
    private val sectionContainer: ViewGroup = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    /**
     * The bar draws its underline only when there is no top margin.
     */
    private val subsectionsBar: TopicSpaceSubsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).apply { setShowUnderline(!hasTopMargin) }
    private val loadingProgress: ProgressBar = contentView.findViewById(R.id.topic_space_loading)

    /**
     * Set once in init from NglExperiment.isNglEnabled; it backs isDisplayed and is the nglState
     * used before any inner presenter exists.
     */
    private val enabled: Boolean

    /**
     * The same holder is passed to every SectionLayoutView, every SectionView and the subsections
     * bar, so whatever state they store in it outlives each inner presenter.
     */
    private val parcelHolder = ParcelHolder()

    /**
     * Null until the first loadSection; every forwarded call is a no-op or returns a default until
     * then.
     */
    private var innerPresenter: BoardPresenter? = null
    /**
     * Compared in loadSection so that loading the same section again does not rebuild the views.
     */
    private var currentSection: Section? = null
    /**
     * Remembered so that a newly built inner presenter starts in the last requested fullscreen
     * state.
     */
    private var fullscreen = false
    /**
     * Ranges from 0, bar fully shown, to minus the bar's height, bar fully hidden.
     */
    private var subsectionsOffset = 0f
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scrolling down pushes the bar up and scrolling up pulls it back. For example, with a
            // bar 120 px high, offset 0 and dy 50, the offset becomes -50; a further dy of 100
            // gives -150, which is clamped to -120; a later dy of -30 brings it to -90.
            subsectionsOffset = (subsectionsOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = subsectionsOffset
        }
    }

    /**
     * Only a programmatic move to page 0 reports "not open". Pages after the first hand the
     * activity the current SectionView's flip view, while page 0, or an inner presenter that is
     * not a SectionView, leaves the activity with none.
     */
    private fun onPageSelected(page: Int, fromSwipe: Boolean) {
        if (!fromSwipe && page == 0) {
            stateCallback?.invoke(false)
        }
        if (page > 0) {
            activity.flipView = (innerPresenter as? SectionView)?.flipView
        } else {
            activity.flipView = null
        }
    }

    /**
     * flipX is snapped to 0 or 1 within 0.001 of either end. With no pixel offset, anything short
     * of a full flip counts as open; for example, 0.9995 snaps to 1.0 and reports false. With an
     * offset on page 0, any nonzero flipX reports open; for example, 0.3 gives true and 0.0004
     * gives false. Other offset pages report nothing.
     */
    private fun onFlipProgressChanged(flipX: Float, offsetPageIndex: Int, offsetXPixels: Int) {
        var flipX = flipX
        flipX = if (flipX < 0.001) 0.0f else if (flipX > 0.999) 1.0f else flipX
        if (offsetXPixels == 0) {
            stateCallback?.invoke(flipX != 1.0f)
        } else if (offsetPageIndex == 0) {
            stateCallback?.invoke(flipX != 0.0f)
        }
    }


    init {
        // Pushes the bar below the status bar and toolbar, then reassigns layoutParams so the new
        // margin is laid out.
        if (hasTopMargin) {
            (subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = activity.resources.getDimensionPixelSize(R.dimen.status_bar_and_toolbar_height)
            }.let { subsectionsBar.layoutParams = it }
        }
        // Tints the indeterminate loading spinner dark gray.
        loadingProgress.indeterminateDrawable.setColorFilter(activity.getColorCompat(R.color.gray_dark), PorterDuff.Mode.SRC_IN)

        enabled = NglExperiment.isNglEnabled
    }

    /**
     * hasSubtab picks a SectionLayoutView (true) or a SectionView (false), and hasSubsections
     * passes rootSection on as the parent. animateSubsectionsBar only switches the navigation
     * source to "subtab". savedState reaches only a new SectionView, because a SectionLayoutView
     * is created with null.
     */
    private fun loadSection(section: Section, hasSubsections: Boolean, animateSubsectionsBar: Boolean, hasSubtab: Boolean, savedState: Bundle? = null, tabs: List<ValidSectionLink>? = null) {
        if (currentSection != section) {
            currentSection = section
            // The old view is removed, and the old presenter leaves fullscreen without animation
            // and is destroyed before the new one is built.
            sectionContainer.removeAllViews()
            innerPresenter?.setFullscreen(false, false)
            innerPresenter?.onDestroy()
            val newPresenter: BoardPresenter
            val view: View
            if (hasSubtab) {
                // Detaches the bar-hiding listener from the old layout view and slides the bar
                // back into view over 200 ms, so the new page starts with the bar showing.
                if (hasSubsections && subsectionsBar.visibility == View.VISIBLE) {
                    (innerPresenter as? SectionLayoutView)?.removeScrollListener(scrollListener)
                    subsectionsOffset = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }
                val layoutView = SectionLayoutView(
                        activity,
                        model,
                        section,
                        if (animateSubsectionsBar) "subtab" else navFrom,
                        showSidebar,
                        hasTopMargin,
                        hasSubsections && subsectionsBar.visibility == View.VISIBLE,
                        subsectionsBar.height,
                        {
                            // When a link inside the layout view is opened, the saved item ids for
                            // this section are dropped, and the linked section is loaded as
                            // another subtab with the same tabs.
                            model.savedItemIds.remove(section)
                            loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(it), true, true, true, tabs = tabs)
                        },
                        if (hasSubsections) rootSection else null,
                        tabs,
                        parcelHolder,
                        initialSection,
                        feedItem
                ).also { it.onCreate(null) }
                // From here on the new presenter is the delegate.
                newPresenter = layoutView
                // The bar hides on scroll only when it is shown and subsections are in use, and
                // the same condition is passed to the view above.
                if (hasSubsections && subsectionsBar.visibility == View.VISIBLE) {
                    layoutView.addScrollListener(scrollListener)
                }
                view = layoutView.rootView
            } else {
                val outgoingSectionView: SectionView? = innerPresenter as? SectionView
                outgoingSectionView?.flipView?.apply {
                    addFlipProgressListenerAtFront { flipX, offsetPageIndex, offsetXPixels -> onFlipProgressChanged(flipX, offsetPageIndex, offsetXPixels) }
                    addPageSelectedListenerAtFront { page, fromSwipe -> onPageSelected(page, fromSwipe) }
                }

                // Links opened inside this view load with hasSubtab false, so they also open as a
                // SectionView.
                val sectionView = SectionView(
                        if (animateSubsectionsBar) "subtab" else navFrom,
                        if (hasSubsections) rootSection else null,
                        initialSection,
                        feedItem,
                        true,
                        section,
                        tabs,
                        parcelHolder,
                        { loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(it), true, true, false, tabs = tabs) },
                        !hasTopMargin && !FlipboardManager.instance.user.isNotLoggedIn,
                        FlipboardManager.instance.isTabletDevice && !section.isCompactLayout,
                        showSidebar,
                        hasTopMargin || hasSubsections,
                        hasTopMargin,
                        false
                ) { activity }
                newPresenter = sectionView.apply {
                    // These listeners feed onFlipProgressChanged and onPageSelected, which drive
                    // stateCallback and the activity's flipView.
                    flipView.addFlipProgressListener { flipX, offsetPageIndex, offsetXPixels -> onFlipProgressChanged(flipX, offsetPageIndex, offsetXPixels) }
                    flipView.addPageSelectedListener { page, fromSwipe -> onPageSelected(page, fromSwipe) }
                    // Swipe gesture will be disabled after first tab
                    flipView.blockParentTouchesAfterFirstPage = true
                    // onCreate runs only after the listeners and the touch-blocking flag are set
                    // on the flip view.
                    onCreate(savedState)
                    // In activity mode the flip view is handed to the activity right away instead
                    // of waiting for a page change.
                    if (showInActivity) activity.flipView = flipView
                }
                // The flip view is wrapped in a pull-to-refresh layout whose spinner travels from
                // refreshOffset down by one status-bar height.
                view = SectionRefreshLayout(activity).apply {
                    setProgressViewOffset(false, refreshOffset, refreshOffset + activity.resources.getDimensionPixelOffset(R.dimen.status_bar_height))
                    setColorSchemeResources(R.color.gray_dark)
                    // A pull runs ReloadListener; the section's non-load-more updates, bound to
                    // this layout, turn the spinner on and off through RefreshStateConsumer.
                    setOnRefreshListener(ReloadListener(this, section, newPresenter))
                    addView(sectionView.flipView)
                    section.updates.observable.bindTo(this)
                            .filter(NotLoadMoreFilter)
                            .observeOnMainThread()
                            .doOnNext(RefreshStateConsumer(this))
                            .subscribe(AdSubscriber())
                }
            }
            // For both kinds of view, each Failure emission shows a short snackbar on the new view
            // and reports its throwable, if any.
            section.updates.observable.bindTo(view)
                    .filter(ErrorEventFilter)
                    .map(ErrorEventMapper)
                    .doOnNext {
                        FlipUtil.showSnackbar(view, activity, R.string.invalid_section_error, Snackbar.LENGTH_SHORT)
                        it.throwable?.let { error -> CrashReporter.reportException(error, "Error occurred during feed processing") }
                    }
                    .subscribe(AdSubscriber())

            // The new view fills the container.
            sectionContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            // The new presenter gets the remembered fullscreen state without animation before it
            // is stored as the delegate.
            newPresenter.setFullscreen(fullscreen, false)
            innerPresenter = newPresenter
        } else if (!isFirstPage) {
            // Loading the section already shown only reloads its current page, and only when that
            // is not the first page.
            reloadCurrentPage()
        }
    }

    /**
     * The bar is hidden, and the root section is shown without subsections; it uses
     * SectionLayoutView only when it is a special view.
     */
    private fun loadRootSection(savedState: Bundle?) {
        subsectionsBar.visibility = View.GONE
        loadSection(rootSection, false, false, rootSection.isSpecialView, savedState)
    }

    /* BoardPresenter */

    override val saveState: Bundle?
        get() = innerPresenter?.saveState
    /**
     * True when nothing is loaded yet.
     */
    override val isFirstPage: Boolean
        get() = innerPresenter?.isFirstPage ?: true
    /**
     * Returns the NGL flag read in init, not any view state; onCreate uses it to choose
     * SectionLayoutView tabs over a SectionView.
     */
    override val isDisplayed: Boolean
        get() = enabled
    /**
     * The section that was loaded last, or null before the first load.
     */
    override val section: Section?
        get() = currentSection
    override val currentItems: List<FeedItem>?
        get() = innerPresenter?.currentItems

    /**
     * Like the calls below, this does nothing while no inner presenter exists.
     */
    override fun setCurrentPage(pagePosition: Int) {
        innerPresenter?.setCurrentPage(pagePosition)
    }

    override fun reloadCurrentPage() {
        innerPresenter?.reloadCurrentPage()
    }

    /**
     * The flag is stored even without an inner presenter, so the next one built in loadSection
     * picks it up.
     */
    override fun setFullscreen(fullscreen: Boolean, animate: Boolean) {
        this.fullscreen = fullscreen
        innerPresenter?.setFullscreen(fullscreen, animate)
    }

    override fun onStop() {
        innerPresenter?.onStop()
    }

    override fun onCreate(savedState: Bundle?) {
        // Serialized so that the refresh started below may push section lists from any thread.
        val sectionsSubject = PublishSubject.create<List<Section>>().toSerialized()
        // The first DESTROY event of the activity ends the list stream and the root-refresh
        // watcher.
        val destroyed = activity.lifecycleEvents().filter { it == ActivityEvent.DESTROY }
        // For each list, the first section's sidebar groups are searched for the first one with a
        // "tabs" render hint; its items become section links, and items that cannot be converted
        // are dropped.
        sectionsSubject
                .observeOnMainThread()
                // a screen that is gone (one recreated, say) loads no list, which would refresh the section for no one
                .takeUntil(destroyed)
                .doOnNext { sections ->
                    val tabs = sections.getOrNull(0)
                            ?.getCurrentSidebarGroups()
                            ?.find { it.renderHints.any { renderHint -> renderHint.type == "tabs" } }
                            ?.items
                            ?.mapNotNull { it.toValidSectionLink() }
                    // With no list, no tabs group, or no valid link, the root section is shown
                    // instead.
                    if (tabs.isNullOrEmpty()) {
                        loadRootSection(savedState)
                    } else {
                        // The first tab is the one shown first.
                        val sectionLink = tabs.first()
                        if (isDisplayed) {
                            // With a top margin, the bar lists the tabs with the first one
                            // selected, and choosing a tab loads it as a subtab; tabs are not
                            // passed on here, because the bar shows them.
                            if (hasTopMargin) {
                                subsectionsBar.bindSubsections(tabs, sectionLink.remoteId, parcelHolder, {
                                    loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(it), true, true, true)
                                })
                                // The load waits for layout, because loadSection passes
                                // subsectionsBar.height to the layout view and uses it to clamp
                                // scrolling, and that height is 0 before layout.
                                if (subsectionsBar.isLaidOut && !subsectionsBar.isLayoutRequested) {
                                    loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(sectionLink), true, false, true)
                                } else {
                                    subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            // The listener removes itself, so only the first
                                            // layout pass triggers the load.
                                            v.removeOnLayoutChangeListener(this)
                                            loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(sectionLink), true, false, true)
                                        }
                                    })
                                }
                            } else {
                                // Without a top margin, the bar is hidden and the tabs go to the
                                // inner view.
                                subsectionsBar.visibility = View.GONE
                                loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(sectionLink), true, false, true, tabs = tabs)
                            }
                        } else {
                            // When isDisplayed is false, the first tab is shown as a SectionView,
                            // with the tabs passed along.
                            subsectionsBar.visibility = View.GONE
                            loadSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(sectionLink), true, false, false, tabs = tabs)
                        }
                    }
                }
                .doFinally {
                    // Runs once the list stream completes, fails or is disposed, at the latest on
                    // DESTROY, and removes the loading spinner for good.
                    loadingProgress.visibility = View.GONE
                    contentView.removeView(loadingProgress)
                }
                .subscribe(AdSubscriber())
        // A failure of this first fetch is emitted before loadSection subscribes, so it is shown here.
        rootSection.updates.observable.bindTo(activity)
                .takeUntil(sectionsSubject)
                .filter(ErrorEventFilter)
                .observeOnMainThread()
                .doOnNext { FlipUtil.showSnackbar(contentView, activity, R.string.invalid_section_error, Snackbar.LENGTH_SHORT) }
                .subscribe(AdSubscriber())
        // When no refresh is started the subject may never emit, so the root section loads right
        // away; or, while a refresh of it is under way (an earlier screen's), once that ends: a list
        // that starts in the middle of a refresh gets only its later items.
        if (!FeedSectionUpdater.refreshSections(listOf(rootSection), false, 0, null, emptyMap(), null, sectionsSubject, false)) {
            // The watcher is subscribed before isUpdating is checked, so an End or Failure
            // arriving between the two is still seen; it loads the root section once, on the first
            // such emission.
            val refreshEnd = rootSection.updates.observable.filter { it is Section.Emission.End || it is Section.Emission.Failure }
                    .take(1)
                    .observeOnMainThread()
                    .takeUntil(destroyed)
                    .doOnNext { loadRootSection(savedState) }
                    .subscribeWith(AdSubscriber())
            // When nothing is updating, the watcher is disposed so it cannot also load the root
            // section, and the root section loads now.
            if (!rootSection.isUpdating) {
                refreshEnd.dispose()
                loadRootSection(savedState)
            }
        }
    }

    /**
     * Only the inner presenter is destroyed here; this presenter's own streams end through DESTROY
     * or bindTo.
     */
    override fun onDestroy() {
        innerPresenter?.onDestroy()
    }

    /**
     * A mutable box for one Parcelable, passed by reference to every view that needs it.
     */
    class ParcelHolder {
        var state: Parcelable? = null
    }

    /**
     * False until a section is loaded.
     */
    override val isEnabled: Boolean
        get() = innerPresenter?.isEnabled ?: false

    /**
     * Depends only on contentView, not on the inner presenter.
     */
    override val isAttached: Boolean
        get() = contentView.isAttachedToWindow

    /**
     * Falls back to the NGL flag until an inner presenter exists.
     */
    override val nglState: Boolean
        get() = innerPresenter?.nglState ?: enabled

    /**
     * Returns the same bundle as saveState, which is null before any load.
     */
    override fun getBundle(): Bundle? = saveState

    override fun scrollToPosition(position: Int) {
        innerPresenter?.scrollToPosition(position)
    }

    /**
     * Returns a new empty list when nothing is loaded.
     */
    override fun getFeedItems(): MutableList<FeedItem> = innerPresenter?.getFeedItems() ?: mutableListOf()

    override fun clearFeedItems() {
        innerPresenter?.clearFeedItems()
    }

    /**
     * Only the inner presenter's refresh state changes; no pull-to-refresh layout is touched here.
     */
    override fun setRefreshing(isRefreshing: Boolean, animate: Boolean) {
        innerPresenter?.setRefreshing(isRefreshing, animate)
    }

    override fun refreshItems() {
        innerPresenter?.refreshItems()
    }

    /**
     * Forwarded as is; the flip-open callbacks come back through onFlipProgressChanged.
     */
    override fun setFlipOpen(open: Boolean, animate: Boolean) {
        innerPresenter?.setFlipOpen(open, animate)
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        innerPresenter?.setActive(active, animate)
    }

    /**
     * Counts as empty, and below as not ready, until a section is loaded.
     */
    override fun isEmpty(): Boolean = innerPresenter?.isEmpty() ?: true

    override fun isReady(): Boolean = innerPresenter?.isReady() ?: false

    /**
     * Forwarded only; nothing is reloaded by this presenter itself.
     */
    override fun onRestart() {
        innerPresenter?.onRestart()
    }
}
