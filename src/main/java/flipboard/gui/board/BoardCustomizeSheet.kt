/*
 * Builds the content of a bottom sheet for editing which topics a board section follows. It loads
 * the board's current topics, then its suggested topic groups, and lets the user search for more
 * topics. Picker callbacks keep selectedTopics up to date. The done button compares selectedTopics
 * with originalTopics and sends only the additions and removals, along with the version read at
 * load time. Search mode shows a back button in place of the search icon and registers a
 * back-press handler, which leaving search mode or dismissing the sheet removes again.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.res.R
import app.usage.UsageLogger
import app.util.DisplayUtil
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.flipboard.bottomsheet.BottomSheetLayout
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.Toaster
import flipboard.gui.bindDimenFromView
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FeedSectionUpdater
import flipboard.service.getBoards
import flipboard.service.search
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

/**
 * notifyDismissed runs when the parent sheet reports dismissal; methodEventData and navFrom are
 * only copied into the usage event built by trackEdit.
 */
class BoardCustomizeSheet(
        private val section: Section,
        val flipboardActivity: FlipboardActivity,
        parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: (() -> Unit)) {
    val contentView: View
    private val topicPicker: TopicPickerCloud
    private val titleView: TextView
    private val searchBar: FLSearchEditText
    private val searchIcon: View
    private val backButton: View
    val doneButton: IconButton
    /**
     * Replaced as a whole by the picker listener, extended by preselected suggestions, and
     * compared with originalTopics when done is pressed.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Topics the board had when loaded; this is the baseline for the added/removed diff, so it
     * must not change after the load.
     */
    private var originalTopics: Set<TopicInfo> = emptySet()
    /**
     * Stays null until the board load sets it, or if the response has no root topic; it is then
     * passed to the suggestion request.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only after a save returns a section; it drives the success flag in trackEdit and stops
     * dismissal from logging a second event.
     */
    private var changed: Boolean = false
    /**
     * Filled from the load and again from the save response; its remote ids become target_id in
     * trackEdit.
     */
    private var subsections: List<TopicInfo> = emptyList()
    private val spacingLazy: Lazy<Int>

    /**
     * Lazy, so the same listener instance is passed to both register and unregister; a back press
     * clicks the back button, which leaves search mode.
     */
    private val backPressHandler : FlipboardActivity.BackPressedListener by lazy {
        object : FlipboardActivity.BackPressedListener {
            override fun onBackPressed(): Boolean {
                backButton.performClick()
                return true
            }
        }
    }

    init {
        contentView = LayoutInflater.from(flipboardActivity).inflate(R.layout.topic_customize, parentBottomSheet, false)
        topicPicker = contentView.findViewById(R.id.topic_customize_picker)
        titleView = contentView.findViewById(R.id.topic_customize_title)
        searchBar = contentView.findViewById(R.id.topic_customize_search_bar)
        searchIcon = contentView.findViewById(R.id.topic_customize_search_icon)
        backButton = contentView.findViewById(R.id.topic_customize_nav_back_button)
        doneButton = contentView.findViewById(R.id.topic_customize_done)
        spacingLazy = contentView.bindDimenFromView(R.dimen.topic_spacing)
        titleView.text = section.displayTitle
        // find the maximum available width
        var width = (DisplayUtil.getScreenWidth() - topicPicker.paddingLeft - topicPicker.paddingRight) - 3*spacing
        topicPicker.initTopicPicker(width, R.layout.topic_standard, R.layout.topic_wide)
        // Stays -1 until the board load emits, so a save sent before the load finishes carries -1.
        var version = -1
        FlipboardManager.instance.flapClient.getBoards(section)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(object : Consumer<BoardsResponse> {
                    override fun accept(boardsResponse: BoardsResponse) {
                        // first() throws on an empty results list, which ends this stream with an
                        // error; doFinally still runs the suggestion request, with
                        // rootTopicRemoteId still null.
                        val tocSection = boardsResponse.results.first()
                        // Every current subsection starts selected, so originalTopics and
                        // selectedTopics start as the same set and an untouched sheet produces an
                        // empty diff.
                        tocSection.subsections.forEach { it.isSelected = true }
                        subsections = tocSection.subsections
                        topicPicker.setTopics(tocSection.subsections)
                        rootTopicRemoteId = tocSection.rootTopic?.remoteid
                        originalTopics = tocSection.subsections.toSet()
                        selectedTopics = originalTopics
                        version = tocSection.version
                    }
                })
                .doFinally(object : Action {
                    // suggested topics
                    override fun run() {
                        FlipboardManager.instance.flapClient.network.customizeBoard(rootTopicRemoteId)
                                .subscribeOnIo()
                                .flatMap(GroupsExtractor)
                                .observeOnMainThread()
                                .doOnNext(object : Consumer<TopicGroup> {
                                    override fun accept(topicGroup : TopicGroup) {
                                        topicPicker.setTopics(topicGroup.subsections)
                                        // Preselection happens only while the section is flagged
                                        // endOfList; doOnComplete clears the flag once all groups
                                        // have been emitted.
                                        if (section.endOfList) {
                                            val preselectTopics = topicGroup
                                                .subsections
                                                .filter { it.preselect }
                                            preselectTopics.forEach { it.isSelected = true }
                                            // Set plus creates a new set, so a preselected topic
                                            // that is already selected is not added twice under
                                            // TopicInfo equality; the picker is then synced to
                                            // match.
                                            selectedTopics += (preselectTopics)
                                            topicPicker.syncSelectedTopics()
                                        }
                                    }
                                })
                                .doOnComplete(object : Action {
                                    // reset end of list
                                    override fun run() {
                                        section.endOfList = false
                                    }
                                })
                                .subscribe(AdSubscriber())
                    }
                })
                .subscribe(AdSubscriber())

        topicPicker.onSelectedTopicsChangedListener = (object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean) {
                // Tapping a quasi-topic opens search instead of changing the selection.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.clearTopicPicker()
                } else {
                    // The picker's map is the source of truth, so the whole selection is replaced
                    // rather than updated one topic at a time.
                    selectedTopics = currentSelectedTopics.values.toSet()
                }
            }
        })

        // Only gaining focus acts here; losing focus leaves search mode as it is.
        searchBar.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, focus: Boolean) {
                if (focus) {
                    setSearchMode(true)
                    parentBottomSheet.expandSheet()
                    topicPicker.clearTopicPicker()
                }
            }
        }
        // Debouncing means typing "ai" then "ait" within 250 ms sends only "ait"; switchMap drops
        // the previous search when new text arrives, so stale results are not shown.
        searchBar.textChanges().debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap(object : Function<CharSequence, ObservableSource<out SectionSearchResponse>> {
                    override fun apply(charSequence: CharSequence): ObservableSource<out SectionSearchResponse> {
                        // Because the text is trimmed, input made only of spaces takes the empty
                        // branch.
                        val query = charSequence.toString().trim()
                        if (query.isNotEmpty()) {
                            return FlipboardManager.instance.flapClient.search(query, "topic")
                                    .observeOnMainThread()
                                    .doOnNext(object : Consumer<SectionSearchResponse> {
                                        override fun accept(searchResponse: SectionSearchResponse) {
                                            val topics = searchResponse
                                                .searchResultItems
                                                .map {
                                                    // it.remoteid as String throws if the id is not a
                                                    // String; that error reaches onErrorResumeNext and
                                                    // yields no results.
                                                    TopicInfo().apply {
                                                        feedType = "topic"
                                                        remoteid = it.remoteid as String
                                                        title = it.title
                                                    }
                                                }
                                            // Posting defers the picker update to a later pass of
                                            // the main thread's message loop.
                                            contentView.post {
                                                topicPicker.showSearchResults(topics)
                                            }
                                        }
                                    })
                                    .onErrorResumeNext(EmptySearchFallback)
                        } else {
                            // An empty query clears the picker while the bar is focused, so the
                            // user can type, and restores the normal topics otherwise.
                            if (searchBar.isFocused) {
                                topicPicker.clearTopicPicker()
                            } else {
                                topicPicker.resetTopicPicker()
                            }
                            return Observable.empty()
                        }
                    }
                })
                .subscribe(AdSubscriber())

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing the text also sends an empty query through the debounced stream, which
                // resets or clears the picker again depending on focus.
                searchBar.setText("")
                setSearchMode(false)
                topicPicker.resetTopicPicker()
                contentView.requestFocus()
                DisplayUtil.hideSoftKeyboard(flipboardActivity)
            }
        })

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // An empty selection is refused with an error toast, and the sheet stays open.
                if (selectedTopics.isEmpty()) {
                    Toaster.showErrorOnMain(flipboardActivity, flipboardActivity.getString(R.string.select_one_or_more_topic))
                    return
                }
                // Set difference under TopicInfo equality: original {A,B} and selected {B,C} give
                // added {C} and removed {A}.
                val addedTopics = selectedTopics.subtract(originalTopics)
                val removedTopics = originalTopics.subtract(selectedTopics)
                if (addedTopics.isEmpty() && removedTopics.isEmpty()) {
                    parentBottomSheet.dismissSheet()
                } else {
                    // An empty side is sent as null rather than an empty list.
                    var addedTopicRemoteIds = if (addedTopics.isNotEmpty()) addedTopics.map { it.remoteid } else null
                    var removedTopicRemoteIds = if (removedTopics.isNotEmpty()) removedTopics.map { it.remoteid } else null
                    doneButton.showLoading(flipboardActivity.getString(R.string.updating))
                    // The button is disabled while the request runs so it cannot be submitted
                    // twice; doFinally re-enables it after success or error.
                    doneButton.isEnabled = false
                    FlipboardManager.instance.flapClient.network.updateBoardAddAndRemoveSections(section.boardId, addedTopicRemoteIds, removedTopicRemoteIds, version)
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .doFinally(object : Action {
                                override fun run() {
                                    doneButton.hideLoading()
                                    doneButton.isEnabled = true
                                }
                            })
                            .doOnNext(object : Consumer<BoardsResponse> {
                                override fun accept(boardsResponse: BoardsResponse) {
                                    // This local section hides the class property only inside
                                    // accept. An empty result skips the changed flag and the
                                    // logging here, yet doOnComplete still shows success and
                                    // dismisses the sheet.
                                    val section = boardsResponse.results.firstOrNull()
                                    if (section != null) {
                                        changed = true
                                        subsections = section.subsections
                                        trackEdit()
                                    }
                                }
                            })
                            .doOnComplete(object : Action {
                                override fun run() {
                                    Toaster.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.save_success_3))
                                    parentBottomSheet.dismissSheet()
                                    // This section is the class property, because the local one
                                    // above is scoped to accept.
                                    FeedSectionUpdater.refreshSection(section, false)
                                }
                            })
                            .doOnError(object : Consumer<Throwable> {
                                // On error the sheet stays open with its selection, so the user
                                // can press done again.
                                override fun accept(throwable: Throwable) {
                                    Toaster.showErrorOnMain(flipboardActivity, flipboardActivity.getString(R.string.save_error))
                                }
                            })
                            .subscribe(AdSubscriber())
                }
            }
        })

        // The listener removes itself, so this cleanup runs once per sheet.
        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                flipboardActivity.unregisterOnBackPressedListener(backPressHandler)
                DisplayUtil.hideSoftKeyboard(flipboardActivity)
                // A successful save has already logged the edit with success 1; otherwise it is
                // logged here with success 0.
                if (!changed) {
                    trackEdit()
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Toggles the back button against the search icon and ties the back-press handler to search
     * mode.
     */
    private fun setSearchMode(enabled: Boolean) {
        backButton.visibility = if (enabled) View.VISIBLE else View.GONE
        searchIcon.visibility = if (enabled) View.GONE else View.VISIBLE
        if (enabled) {
            flipboardActivity.registerOnBackPressedListener(backPressHandler)
        } else {
            flipboardActivity.unregisterOnBackPressedListener(backPressHandler)
        }
    }


    private fun trackEdit() {
        val usageEvent = UsageLogger.buildSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        usageEvent.set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        usageEvent.set(UsageEvent.CommonEventData.method, methodEventData)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // Remote ids are joined with commas, e.g. topics with ids "a" and "b" give "a,b".
        usageEvent.set(UsageEvent.CommonEventData.target_id, subsections.joinToString(",", transform = TopicRemoteIdMapper))
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.submit()
    }


    /**
     * The first read resolves the dimension bound in init.
     */
    private val spacing
        get() = spacingLazy.value
}
