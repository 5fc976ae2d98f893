package flipboard.gui.board

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.DisplayUtil
import app.util.getThemeColor
import app.util.lerp
import app.util.observeOnMainThread
import app.events.AdSubscriber
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.board.BoardsRecyclerView.CustomBoardInfo
import flipboard.gui.board.BoardsRecyclerView.HeaderInfo
import flipboard.gui.board.BoardsRecyclerView.SearchResultTopicInfo
import flipboard.gui.bindColorFromView
import flipboard.gui.bindStringFromView
import flipboard.io.FavoritesManager
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.service.search
import flipboard.service.RecommendedBoardsReset
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import flipboard.util.FirstLaunchDialogs
import flipboard.util.bindToView
import io.reactivex.rxjava3.core.Observable
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Shows the recommended and editorial boards, leaving out those already in the favorites,
 * together with a search input for topics. The last item offers creating a board in topic
 * locale and signing in otherwise.
 */
class BoardCreator(private val activity: FlipboardActivity, onBoardClick: ((TopicInfo) -> Unit)?) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView = contentView.findViewById<View>(R.id.board_creator_mask)
    private val searchIcon = contentView.findViewById<FLChameleonImageView>(R.id.board_creator_search_icon)
    private val searchInput = contentView.findViewById<FLSearchEditText>(R.id.board_creator_input)
    private val bottomLine = contentView.findViewById<View>(R.id.board_creator_bottom_line)
    private val boardsList = contentView.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)
    private var loadingFailedView: LoadingFailedViewHolder? = null
    private val recommendedTitle by contentView.bindStringFromView(R.string.board_picker_recommended)
    private val editorialTitle by contentView.bindStringFromView(R.string.board_picker_featured)
    private val searchResultsTitle by contentView.bindStringFromView(R.string.board_picker_results_title)
    private val createBoardTitle by contentView.bindStringFromView(R.string.create_board_title)
    private val signInTitle by contentView.bindStringFromView(R.string.board_picker_sign_in)
    private val inactiveIconColorValue by contentView.bindColorFromView(R.color.flipboard_red)
    private val activeIconColor = activity.getThemeColor(R.attr.chameleonColor)
    private var recommendedBoards: RecommendedBoards? = null
    private var boards: List<TopicInfo> = listOf()
    private val noResultsBoards by lazy {
        listOf(CustomBoardInfo(activity.getString(R.string.no_results), R.attr.articleTextColorDark))
    }
    private var hasText = false
    private var showingCurrentBoards = true
    private val signedOut = !FlipboardManager.instance.isTopicLocale
    private var lastOffset = 0f

    private val collapseThreshold = 0.2f
    private val fadeInThreshold = 0.9f
    private val bottomLineThreshold = 0.75f
    val titleScale: Float
    val titleOffset: Float

    init {
        // load the recommended boards
        loadRecommendedBoards()

        boardsList.onBoardClick = { board ->
            // show or hide the soft keyboard depending on the clicked item
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (board is CustomBoardInfo && FlipboardManager.instance.isTopicLocale) {
                // the no results fall back and the create board item
                // put the focus on the search input
                searchInput.requestFocus()
                manager.showSoftInput(searchInput, 0)
            } else {
                manager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }

        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The keyboard is hidden only on the move out of idle, so a fling that passes
                // through settling does not hide it again.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideSoftKeyboard(activity)
                }
                scrollState = newState
            }
        })

        searchInput.isEnabled = !signedOut
        searchInput.setHintTextColor(activity.getThemeColor(if (signedOut) R.attr.edgeToEdgeDivider else R.attr.dividerColor))
        searchInput.hint = (
            if (signedOut)
                R.string.board_picker_choose_language
            else
                R.string.find_your_passion_title
            ).let { activity.getString(it).uppercase(Locale.getDefault()) }
        // Input is forced to upper case to match the upper-cased hint.
        searchInput.filters = arrayOf(InputFilter.AllCaps())

        // search for topics as the user types, with debounce
        searchInput.textChanges().debounce(250, TimeUnit.MILLISECONDS)
            .observeOnMainThread().switchMap { sequence: CharSequence ->
                val query = sequence.toString().trim()
                if (query.isNotEmpty()) {
                    FlipboardManager.instance.flapClient.search(query, "vertical")
                        .flatMap<ArrayList<TopicInfo>> { results: SectionSearchResponse ->
                            // get favorites
                            FavoritesManager.fetchFavorites().map { sections ->
                                // filter out favorites from results
                                val boardInfos = ArrayList<TopicInfo>()
                                val favorites = ArrayList<String?>()
                                for (section in sections) {
                                    val displayTitle = section.displayTitle
                                    if (displayTitle != null) {
                                        favorites.add(displayTitle)
                                    }
                                }
                                // Only the first result category is used; with no categories the
                                // list stays empty and showBoards falls back to the no-results
                                // item.
                                val topics = results.searchResultItems
                                topics?.let {
                                    var headerAdded = false
                                    topics.filter { !favorites.contains(it.title) && it.feedType == SearchResultItem.FEED_TYPE_TOPIC }
                                        .forEach { info ->
                                            // add the Search Results title
                                            // if the search result item does not contain the search text
                                            if (!headerAdded && info.title?.contains(query, true) == false) {
                                                boardInfos.add(HeaderInfo(searchResultsTitle, true))
                                                headerAdded = true
                                            }
                                            val boardInfo = SearchResultTopicInfo(headerAdded)
                                            boardInfo.feedType = "topic"
                                            // The cast throws if remoteid is not a String; that
                                            // error is swallowed by the resume below and that
                                            // search shows nothing new.
                                            boardInfo.remoteid = info.remoteid as String
                                            boardInfo.title = info.title
                                            boardInfo.customizationType = info.customizationType
                                            boardInfos.add(boardInfo)
                                        }
                                }
                                boardInfos
                            }.observeOnMainThread().doOnNext { showBoards(it) }
                        }
                        // ignore errors
                        .onErrorResumeNext { Observable.empty() }
                } else {
                    // show the default boards if the search text is empty
                    showBoards(boards)
                    // Showing the defaults here is a side effect; emitting nothing keeps the empty
                    // query from reaching the subscriber.
                    Observable.empty()
                }
            }.subscribe(AdSubscriber())

        // track whether there is text and update the icon and the icon color accordingly
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.isEmpty()) {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.search_icon)
                    searchIcon.setDefaultColor(inactiveIconColorValue.toInt())
                } else {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.close_circle)
                    searchIcon.setDefaultColor(activeIconColor)
                }
            }
        })

        // determine the change in scale from the text size needed to fit the hint
        // into the available width
        val resources = activity.resources
        val inputPaddingStart = resources.getDimensionPixelSize(R.dimen.board_picker_input_padding_start)
        val screenWidth = DisplayUtil.getScreenWidth()
        val desiredFontWidth = if (signedOut) {
            // the search icon is removed, so its width is not taken into account
            searchIcon.visibility = View.GONE
            screenWidth - inputPaddingStart
        } else {
            // otherwise bind the clicks on the icon
            searchIcon.setOnClickListener {
                // if there is text clear it on click of the icon otherwise bring up the keyboard
                if (hasText) {
                    searchInput.setText(null)
                } else {
                    searchInput.requestFocus()
                    DisplayUtil.showSoftKeyboard(activity, searchInput, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            // The icon width is subtracted because it shares the row with the input when signed
            // in.
            screenWidth - inputPaddingStart - resources.getDimensionPixelSize(R.dimen.chameleon_icon_width)
        }
        val oldTextSize = searchInput.textSize
        FLTextUtil.fitTextSize(searchInput, searchInput.hint.toString(), desiredFontWidth, resources.getDimensionPixelSize(R.dimen.board_picker_header_text_max_size), DisplayUtil.displayMetrics.density)
        val newTextSize = searchInput.textSize
        // The scale is the ratio of the fitted size to the starting size, e.g. 24px fitted from
        // 32px gives 0.75; titleOffset is then paddingStart * 0.25.
        titleScale = newTextSize / oldTextSize
        titleOffset = inputPaddingStart * (1 - titleScale)

        // The view starts in the full board state, with the mask opaque and the input hidden.
        updateTransition(0f)

        // only consider FavoritesEvent.SectionsUpdated event
        FavoritesManager.eventBus.observable.bindToView(contentView)
            .observeOnMainThread().doOnNext {
                if (it is FavoritesManager.FavoritesEvent.SectionsUpdated) {
                    buildBoardsList(it.sectionList)
                }
            }.subscribe(AdSubscriber())

        val backPressedListener = object : FlipboardActivity.BackPressedListener {
            override fun onBackPressed(): Boolean {
                return if (!showingCurrentBoards) {
                    // go back to the default boards if showing something other than those boards
                    searchInput.setText(null)
                    true
                } else {
                    false
                }
            }
        }
        // The back listener exists only while attached, so a detached creator never consumes back
        // presses.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                activity.registerOnBackPressedListener(backPressedListener)

                // reload when the recommended boards change
                UserSession.eventBus.observable
                    .filter { it is RecommendedBoardsReset }
                    .map { it as RecommendedBoardsReset }
                    .bindToView(contentView).observeOnMainThread().doOnNext { loadRecommendedBoards() }.subscribe()

                // also reload on any FlipboardManager event
                FlipboardManager.instance.eventBus.observable.bindToView(contentView)
                    .observeOnMainThread()
                    .doOnNext { loadRecommendedBoards() }
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) {
                activity.unregisterOnBackPressedListener(backPressedListener)
            }
        })
    }

    private fun loadRecommendedBoards() {
        loadingIndicator.visibility = View.VISIBLE
        // A retry or reload hides any earlier failure view before the new attempt starts.
        loadingFailedView?.hide()

        var sections: List<Section> = emptyList() // sections to exclude from recommendations
        // The favorites are read inside the flatMap so that sections is set before buildBoardsList
        // runs for the same emission.
        FlipboardManager.instance.user.recommendedBoards.flatMap { recommendedBoards ->
            FavoritesManager.fetchFavorites()
                .doOnNext { sections = it }
                .map { recommendedBoards }
            }.observeOnMainThread()
            .doOnNext {
                recommendedBoards = it
                buildBoardsList(sections)
            }
            .doOnComplete {
                loadingIndicator.visibility = View.GONE
                loadingFailedView?.hide()
            }
            .doOnError {
                loadingIndicator.visibility = View.GONE
                if (loadingFailedView == null) {
                    // The failed-loading view is inflated once and reused; a ViewStub can only be
                    // inflated a single time.
                    loadingFailedView = LoadingFailedViewHolder(loadingFailedViewStub.inflate()) {
                        loadRecommendedBoards()
                    }
                }
                loadingFailedView?.show()
            }
            .subscribe(AdSubscriber())
    }

    /**
     * Put the boards together for displaying after it is given the sections.
     * We exclude those topics that are already in the favorites list, and then append
     * a create board item in topic locale or a sign in item otherwise.
     *
     * @param sections the list of sections to exclude
     */
    private fun buildBoardsList(sections: List<Section>) {
        val boardInfos: MutableList<TopicInfo> = ArrayList()

        // build a list of titles to exclude
        val favorites = ArrayList<String?>()
        for (section in sections) {
            val displayTitle = section.displayTitle
            if (displayTitle != null) {
                favorites.add(displayTitle)
            }
        }

        // add the recommended section if not signed out
        if (!signedOut) {
            val filteredRecommendations = recommendedBoards?.recommendedResults?.filter { info ->
                !favorites.contains(info.title)
            }
            // Filtering a null list gives null, which this check treats as empty, so no header
            // appears without recommendations.
            if (!filteredRecommendations.isNullOrEmpty()) {
                // add header only if the list is non-empty
                boardInfos.add(HeaderInfo(recommendedTitle))
                boardInfos.addAll(filteredRecommendations)
            }
        }

        // add the editorial section
        val editorial = recommendedBoards?.editorialResults?.filter { info ->
            !favorites.contains(info.title)
        }
        // only add if there are any editorial sections to add
        if (!editorial.isNullOrEmpty()) {
            // When signed out, or with no recommendations, the editorial list leads without a
            // header.
            if (boardInfos.isNotEmpty()) {
                // add the editorialTitle as a header if there is anything before it
                boardInfos.add(HeaderInfo(editorialTitle))
            }
            boardInfos.addAll(editorial)
        }

        // add the appropriate footer in both cases
        val customBoardInfo = CustomBoardInfo(
            if (FlipboardManager.instance.isTopicLocale) {
                createBoardTitle
            } else {
                signInTitle
            }
        )
        // The footer is always appended, so boards is never empty and the no-results item never
        // replaces it.
        boardInfos.add(customBoardInfo)

        // store the boards we were able to get from the system and show them
        boards = boardInfos
        // Clearing the input fires the text watcher and the debounced search with an empty query,
        // which shows the defaults again after 250 ms; the direct call below shows them at once.
        searchInput.setText(null)
        showBoards(boards)
    }

    fun logEnterEvent() {
        val usageEvent = FirstLaunchDialogs.createOnboardingEvent(UsageEvent.EventAction.enter)
        usageEvent.submit()
    }

    /**
     * Update the interpolation of the presentation of the view.
     *
     * @param interpolation a factor within [0,1] where 0 corresponds to full board-ness and 1
     * corresponds to full header-ness
     */
    fun updateTransition(interpolation: Float) {
        // mask
        if (interpolation <= collapseThreshold) {
            // Mask alpha falls from 1 at 0 to 0 at the 0.2 threshold, e.g. 0.1 gives 0.5.
            maskView.alpha = (collapseThreshold - interpolation) / collapseThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // search input - only visible when fully transitioned
        if (interpolation >= .999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            // hide the keyboard unless the previous offset was fully transitioned
            if (lastOffset < .999f) {
                DisplayUtil.hideSoftKeyboard(activity)
            }
        }
        lastOffset = interpolation

        // bottom line
        if (interpolation >= bottomLineThreshold) {
            // Alpha runs from 0 at 0.75 to 1 at 1.0, e.g. 0.875 gives 0.5.
            bottomLine.alpha = (interpolation - bottomLineThreshold) / (1 - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // When signed out the icon is GONE and must stay so, since its width was left out of the
        // hint fitting.
        if (searchIcon.visibility != View.GONE) { // nothing to do when the icon is removed
            // search icon
            if (interpolation >= fadeInThreshold) {
                // Alpha runs from 0 at 0.9 to 1 at 1.0; the icon then slides in from its own width
                // to its resting place.
                val alpha = (interpolation - fadeInThreshold) / (1 - fadeInThreshold)
                // translate the icon by the lerp between its width and 0
                searchIcon.translationX = lerp(alpha, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = alpha
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Replace the current list of boards with a new one.
     */
    fun showBoards(boardsList: List<TopicInfo>) {
        // Identity, not equality, decides this: only the exact list stored in boards counts as the
        // default view, so a search result with the same items still lets back clear the input.
        showingCurrentBoards = boardsList === boards

        // An empty list is never shown as blank; the single no-results item replaces it, so the
        // click handler can receive that CustomBoardInfo as well.
        this.boardsList.setBoards(if (boardsList.isEmpty()) noResultsBoards else boardsList)
        this.boardsList.smoothScrollToPosition(0)
    }

}
