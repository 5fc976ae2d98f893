/*
 * Runs a bottom-sheet flow that creates either a board from chosen sources or a magazine or group
 * magazine, then hands the new remote id back to the caller as an activity result. The currentMode
 * setter drives the screen: it picks the ViewFlipper child by the mode's key, swaps the texts and
 * privacy toggle, and registers or unregisters the back listener the mode carries. For boards, the
 * one create button steps from the title form into a SourceSelector page (SourcesMode) and from
 * there into a search sheet (SearchMode). Each of those modes keeps the mode it replaced, so
 * restorePreviousMode can step back. The create calls run on IO, optionally add the result to
 * favorites, then on the main thread log usage and set the result before the animated finish.
 */
package flipboard.createMagazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.BackPressedListener
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView as bind
import flipboard.gui.board.submitMagazineUsageEvent
import flipboard.gui.board.submitMagazineVisibilityUsageEvent
import flipboard.gui.board.BoardUsageTracker
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.search.SearchView
import flipboard.io.FavoritesManager
import flipboard.model.TocSection
import flipboard.service.BoardTask
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.TopicSectionRequest
import flipboard.service.UserSession

import app.main.R
import app.sources.SourceSelector
import app.util.DisplayUtil
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.util.toNullIfBlank
import app.events.AdSubscriber

import io.reactivex.rxjava3.core.Observable
import com.jakewharton.rxbinding4.widget.textChanges

import flipboard.util.FlipUtil

/**
 * Custom magazine, board and group magazine creation flow.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /**
     * Each mode's key is the ViewFlipper child it shows: 0 for the title form shared by the board,
     * magazine and group modes, 1 for the source picker page and 2 for the search sheet. Those
     * pages are appended with addView in that order, so the key is also the child index. lastMode
     * is the mode to step back to, and backListener is the handler registered while the mode is
     * current; both are null for the three starting modes.
     */
    sealed class Mode(private val key: Int, val lastMode: Mode?, val backListener: BackPressedListener?) {
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMode : Mode(0, null, null)
        class SourcesMode(lastMode: Mode, onBackPressedListener: BackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class SearchMode(lastMode: Mode, onBackPressedListener: BackPressedListener): Mode(2, lastMode, onBackPressedListener)
        fun getKey() = key
    }

    /**
     * The key is the int sent in the magazine_type extra. onCreate matches it only against
     * Magazine and GroupMagazine, so Board, a missing extra (read as 0) or any unknown number all
     * start in BoardMode.
     */
    enum class MagazineType(private val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2);

        fun getKey() = key
    }

    /**
     * Copied from the launch intent in onCreate. addToHome decides whether a created board or
     * magazine is also added to favorites, and it is echoed back in the result.
     */
    private var addToHome: Boolean = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null

    /**
     * The initial value skips the setter, so onCreate must assign a mode to get the texts and
     * toggle set.
     */
    var currentMode: Mode = Mode.BoardMode()
        set(value) {
            // When the new key is not above the old one, meaning a step back or the same page, the
            // old mode's back listener is dropped first; a step forward keeps it. Example: going
            // from SearchMode (2) back to its SourcesMode (1) unregisters the search listener,
            // then registers the sources one.
            if (field.getKey() >= value.getKey()) {
                field.backListener?.let { unregisterOnBackPressedListener(it) }
            }
            val isBoard = value is Mode.BoardMode
            if (isBoard) {
                privacyTextView.setText(R.string.create_custom_magazine_board)
            } else {
                privacyTextView.setText(R.string.create_custom_magazine_title)
            }
            field = value
            viewFlipper.displayedChild = value.getKey()
            value.backListener?.let { registerOnBackPressedListener(it) }

            // Board creation sends no visibility, so the toggle is hidden but keeps its space. The
            // subtitle then says public for boards, open to anyone for groups, and owner-only
            // otherwise.
            privacyToggle.visibility = if (isBoard) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(if (isBoard) {
                R.string.create_custom_magazine_public_subtitle
            } else {
                if (value is Mode.GroupMode) {
                    R.string.create_custom_magazine_anyone_can_add
                } else {
                    R.string.create_custom_magazine_only_you_can_contribute
                }
            })
        }

    /**
     * Remote ids of the sources chosen in the SourceSelector. They are reset when the picker
     * opens, sent when the board is created, and decide the button state on return from search.
     */
    private var selectedSourceIds: List<String> = emptyList()
    /**
     * The search sheet added to the flipper in SearchMode; restorePreviousMode removes it and
     * clears this field.
     */
    private var currentSheetView: View? = null

    override val screenName = "create_custom_magazine"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_custom_magazine)

        intent.apply {
            addToHome = getBooleanExtra("add_to_home", false)
            navFrom = getStringExtra("extra_nav_from")
            rootTopicId = getStringExtra("rootTopicId")
            title = getStringExtra("title")
            sectionId = getStringExtra("extra_section_id")

            val prefillTitle = getStringExtra("extra_prefill_title")
            val prefillVisibility = getStringExtra("extra_prefill_magazine_visibility")
            // True only when the prefilled key equals the private key. Any other key gives false,
            // and a missing extra gives null.
            val isPrivateFromPrefill = prefillVisibility?.let { it == MagazineVisibility.privateMagazine.key}

            val modeIntent = getIntExtra("magazine_type", 0)
            currentMode = if (modeIntent == MagazineType.Magazine.getKey()) {
                Mode.MagazineMode()
            } else if (modeIntent == MagazineType.GroupMagazine.getKey()) {
                Mode.GroupMode()
            } else {
                Mode.BoardMode()
            }

            // With no prefill, group magazines start checked (private) and the other modes start
            // unchecked; a prefilled visibility wins in any mode.
            privacyToggle.isChecked = isPrivateFromPrefill ?: (currentMode is Mode.GroupMode)

            spaceView.setOnClickListener { handleClose() }
            // textChanges also emits the current text on subscribe, so the button starts enabled
            // only if the title is already non-blank. distinctUntilChanged restyles the button
            // only when blankness flips.
            titleView.textChanges().map { it.isNotBlank() }.distinctUntilChanged().doOnNext {
                setCreateEnabled(it)
            }.subscribe()


            // Set after the subscription, so the watcher enables the button for a prefilled title.
            if (prefillTitle != null) {
                titleView.setText(prefillTitle)
                titleView.requestFocus()
            }

            // The single button advances by mode: the board form opens the picker, the picker
            // creates the board, the search sheet closes itself, and magazines are created at
            // once.
            createButton.setOnClickListener {
                when (currentMode) {
                    is Mode.BoardMode -> {
                        showSourcePicker()
                    }

                    is Mode.SourcesMode -> {
                        createBoard(titleView.text.toString(), descriptionView.text.toString(), selectedSourceIds)
                    }

                    is Mode.SearchMode -> {
                        restorePreviousMode()
                    }

                    is Mode.MagazineMode, is Mode.GroupMode -> {
                        createMagazine()
                    }
                }
            }
        }

        // post waits for layout so the heights are known. Both views start one sheet-plus-button
        // height below their place and slide up over 300 ms. Example: a 600 px sheet and a 56 px
        // button start at translationY 656 and 56.
        contentSheetView.post {
            contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height
            contentSheetView.animate().translationY(0f)
                .setInterpolator(DecelerateInterpolator()).duration = 300

            createButton.translationY = createButton.height.toFloat()
            createButton.animate().translationY(0f)
                .setInterpolator(DecelerateInterpolator()).duration = 300
        }

        BoardUsageTracker.submitTapCreate(sectionId, rootTopicId, navFrom)
    }

    override fun onBackPressed() {
        handleClose()
    }

    override fun finish() {
        // Child 0 means the form is showing, so only its sheet slides down; any later page slides
        // the whole flipper instead.
        val view = if (viewFlipper.displayedChild == 0) {
            contentSheetView
        } else {
            viewFlipper
        }
        view.animate().translationY(view.height.toFloat() + createButton.height)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The real finish runs only when the slide ends, and the zero transition keeps
                    // a system exit animation from playing over it.
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })
        createButton.animate().translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator()).duration = 300
    }

    /**
     * Pushes the picker page as flipper child 1. Its updates keep selectedSourceIds and the button
     * in step, and its search request opens the search sheet.
     */
    private fun showSourcePicker() {
        val sourceSelector = SourceSelector(this, sourcesUpdated = {
            setCreateEnabled(it.isNotEmpty())
            selectedSourceIds = it.map { it.remoteId }
        }, showSearch = {
            showContentSheet(it)
        })

        viewFlipper.addView(sourceSelector.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)

        // Back on the picker removes its page and returns to a fresh BoardMode with Continue shown
        // and the button enabled again.
        val backListener = object: BackPressedListener {
            override fun onBackPressed(): Boolean {
                viewFlipper.inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slide_from_right)
                viewFlipper.outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slide_out_right)

                viewFlipper.removeView(sourceSelector.view)

                createButton.setText(R.string.create_custom_magazine_continue)
                setCreateEnabled(true)
                currentMode = Mode.BoardMode()
                return true
            }
        }
        // The new SourcesMode keeps the board mode as lastMode and registers backListener. The
        // button stays disabled until at least one source is picked.
        currentMode = Mode.SourcesMode(currentMode, backListener)
        createButton.setText(R.string.create_board)
        selectedSourceIds = emptyList()
        setCreateEnabled(false)

        DisplayUtil.hideSoftKeyboard(this)
    }

    /**
     * Pushes SearchMode on top of the picker. Picking a section adds it to the selector and then
     * steps back, the same way back or the button does.
     */
    private fun showContentSheet(sourceSelector: SourceSelector) {
        val selectItem: (section: Section) -> Unit = { section ->
            sourceSelector.addSections(section)
            restorePreviousMode()
        }

        val searchView = SearchView(this, null, hideWhenEmpty = true, sectionSelectCallback = selectItem)
        val sheetView = searchView.getContentView()

        currentSheetView = sheetView
        viewFlipper.addView(sheetView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)

        // Enabled so the button works as a way out of the search sheet.
        setCreateEnabled(true)
        currentMode = Mode.SearchMode(currentMode, object: BackPressedListener {
            override fun onBackPressed(): Boolean {
                restorePreviousMode()
                return true
            }
        })
    }

    /**
     * Removes the search sheet if there is one. It then returns to lastMode through the setter, so
     * the right child, texts and listeners follow. With no lastMode the mode stays as it is, and
     * the button is enabled only if sources are already chosen.
     */
    private fun restorePreviousMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)

        currentSheetView?.let { viewFlipper.removeView(it) }
        currentSheetView = null

        currentMode.lastMode?.let { currentMode = it }
        setCreateEnabled(selectedSourceIds.isNotEmpty())
    }

    /**
     * A blank description is sent as null. The first result's remote id is announced as a
     * BoardTask before the optional favorite. The response passes through unchanged to the
     * main-thread steps. An empty result list makes first() throw, which goes down the error path.
     */
    private fun createBoard(title: String, description: String, selectedItems: List<String>) {
        createButton.showLoading(getString(R.string.loading_title))
        FlipboardManager.instance
            .flapClient
            .network
            .createBagBoard(title, if (description.isBlank()) null else description, selectedItems)
            .subscribeOnIo()
            .flatMap { boardsResponse ->
                UserSession.eventBus.emit(BoardTask(FlipboardManager.instance.user, boardsResponse.results.first().remoteid))
                if (addToHome) {
                    FavoritesManager.addFavorite(Section(boardsResponse.results.first()), "board_creation")
                        .map { boardsResponse }
                } else {
                    Observable.just(boardsResponse)
                }
            }
            .observeOnMainThread()
            .doAfterTerminate { createButton.hideLoading() }
            .doOnError { throwable ->
                submitMagazineUsageEvent("bag_feed", 0, navFrom)

                // InvalidStateException shows as a server timeout, and every other failure gets
                // the generic creation error. The usage event above logs 0 here, against 1 on
                // success.
                val errorMessageResId = if (throwable is InvalidStateException) {
                    R.string.server_timeout
                } else {
                    R.string.error_creating_magazine_message
                }

                AlertDialogFragment().apply {
                    setPositiveButton(R.string.ok)
                    setMessage(errorMessageResId)
                    show(this@CreateCustomMagazineActivity, "error_creating_board")
                }
                throwable.printStackTrace()
            }
            .doOnNext { boardsResponse ->
                val magazine = boardsResponse.results[0] as TocSection
                submitMagazineUsageEvent("bag_feed", 1, navFrom, magazine)

                val intent = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .subscribe(AdSubscriber())
    }

    private fun createMagazine() {
        // A checked toggle means private, so the onCreate default makes group magazines private
        // unless a prefill says otherwise.
        val magazineVisibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
             MagazineVisibility.publicMagazine
        }

        createButton.showLoading(getString(R.string.loading_title))
        // A response with no magazine is turned into an error in map, so it reaches the same
        // dialog as a network failure. The magazine is added to the user before the optional
        // favorite.
        FlipboardManager.instance
            .flapClient
            .network
            .createMagazine(titleView.text.toString(), descriptionView.text?.toNullIfBlank()?.toString(), magazineVisibility.key)
            .subscribeOnIo()
            .map { createMagazineResponse ->
                return@map createMagazineResponse.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                if (addToHome) {
                    // The favorite's privacy comes from the magazine the server returned, not from
                    // the toggle.
                    val isPrivate = magazine.magazineVisibility == MagazineVisibility.privateMagazine
                    FavoritesManager.addFavorite(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, isPrivate), "magazine_creation").map { magazine }
                } else {
                    Observable.just(magazine)
                }
            }
            .observeOnMainThread()
            .doFinally { createButton.hideLoading() }
            .doOnError { throwable ->
                submitMagazineVisibilityUsageEvent(magazineVisibility, 0, navFrom, null)

                // Unlike board creation, every failure here shows the same message.
                AlertDialogFragment().apply {
                    setPositiveButton(R.string.ok)
                    setMessage(R.string.error_creating_magazine_message)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                }
                throwable.printStackTrace()
            }
            .doOnNext { magazine ->
                if (currentMode is Mode.GroupMode) {
                    val user = FlipboardManager.instance.user
                    val section = user.findSectionByRemoteId(magazine.remoteid)
                        ?: Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, !magazine.isMagazineVisible)
                    val topicId = rootTopicId
                    if (!topicId.isNullOrBlank()) {
                        UserSession.eventBus.emit(TopicSectionRequest(user, section, topicId, title))
                    }
                }
                // Logs the description length (null when there is none) and the id taken from the
                // remote id.
                submitMagazineVisibilityUsageEvent(magazineVisibility, 1, navFrom, magazine.description?.length, FlipUtil.idFromRemoteId(magazine.remoteid), magazine.title)
                val intent = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                    // Put only for group magazines, so the caller can tell the two kinds apart.
                    if (currentMode is Mode.GroupMode) {
                        putExtra("magazine_was_group", true)
                    }
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .subscribe(AdSubscriber())
    }

    private fun handleClose() {
        // Asks before closing whenever input could be lost. An enabled button stands for a
        // non-blank title, chosen sources or the open search sheet, and a non-blank description
        // also counts. Example: an empty form closes at once, while a form with only a description
        // shows the dialog.
        if (createButton.isEnabled || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }

    private fun showDiscardDialog() {
        // Discard goes through the animated finish; cancel only dismisses the dialog and keeps the
        // screen.
        val discard = DialogInterface.OnClickListener { _, _ ->
            finish()
        }

        val cancel = DialogInterface.OnClickListener { _, _ ->
            // do nothing
        }

        MaterialAlertDialogBuilder(this).setMessage(R.string.create_custom_magazine_cancel_warning_message)
            .setTitle(R.string.create_custom_magazine_cancel_warning_message_details).setPositiveButton(R.string.discard, discard)
            .setNegativeButton(R.string.cancel, cancel).show()
    }

    /**
     * Colour and enabled state change together, so a disabled button also looks disabled.
     * handleClose reads isEnabled as its has-input signal.
     */
    private fun setCreateEnabled(enabled: Boolean) {
        val textColorRes =
            if (enabled) {
                R.color.text_button
            } else {
                R.color.button_disabled_text
            }
        createButton.setTextColor(this.getColorCompat(textColorRes))
        createButton.isEnabled = enabled
    }

    /**
     * Views from the layout set in onCreate; they are read only after setContentView.
     */
    private val viewFlipper: ViewFlipper by bind(R.id.create_custom_magazine_view_flipper)
    private val contentSheetView: View by bind(R.id.create_custom_magazine_page_sources_container)

    private val modeTextView: TextView by bind(R.id.create_custom_magazine_board)
    val titleView: FLEditText by bind(R.id.create_custom_magazine_input_title)
    private val descriptionView: FLEditText by bind(R.id.create_custom_magazine_input_description)
    private val privacyToggle: SwitchCompat by bind(R.id.create_custom_magazine_toggle)
    private val privacyTextView: TextView by bind(R.id.create_custom_magazine_sheet_subtitle)
    private val spaceView: View by bind(R.id.create_custom_magazine_space)
    private val createButton: IconButton by bind(R.id.create_custom_magazine_doit)

    companion object Launcher {
        // Uses the same extra keys that onCreate reads. The prefill extras are put only when
        // given, so onCreate sees null and falls back to its defaults.
        fun launch(activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int,
                   rootTopicId: String? = null, title: String? = null, sectionId: String? = null, prefillTitle: String? = null, magazineVisibility: MagazineVisibility? = null) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
                .apply {
                    putExtra("magazine_type", type.getKey())
                    putExtra("add_to_home", addToHome)
                    putExtra("extra_nav_from", navFrom)
                    putExtra("rootTopicId", rootTopicId)
                    putExtra("title", title)
                    putExtra("extra_section_id", sectionId)

                    if (prefillTitle != null) {
                        putExtra("extra_prefill_title", prefillTitle)
                    }

                    magazineVisibility?.let {
                        putExtra("extra_prefill_magazine_visibility", it.key)
                    }
                }

            activity.startActivityForResult(intent, requestCode)
            // A zero transition leaves the entry to the activity's own slide-up in onCreate.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Opens the creation flow from a flip: [navFrom] is where it came from, [requestCode] the
         * request code the result comes back with, [sourceId] the section flipped from. A
         * suggested magazine passes its [prefillTitle] as the title to prefill and its
         * [magazineVisibility]. [addToHome] adds the new magazine to the home when set.
         */
        fun launch(activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int, sourceId: String?,
                   prefillTitle: String? = null, magazineVisibility: MagazineVisibility? = null) =
            launch(activity, type, addToHome, navFrom, requestCode, sectionId = sourceId, prefillTitle = prefillTitle, magazineVisibility = magazineVisibility)
    }
}
