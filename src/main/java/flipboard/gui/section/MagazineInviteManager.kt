/*
 * Handles the magazine contributor-invite flow and the board actions linked to it. On launch, a
 * user without a uid is sent back to the launch screen. A signed-in user sees a text dialog for a
 * public magazine or a bottom-sheet InviteView for any other. Accepting calls the invite endpoint,
 * refreshes user state and the section, and may favorite a board the server just created. Section
 * ids of accepted invites are stored as a JSON string list in preferences, so that
 * dismissPromptForSection can later show a one-time snackbar and drop the id. The object also lets
 * the user stop contributing to a magazine, and finds or creates a topic board and adds the
 * magazine to it, logging 1 or 0 as the outcome.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import app.core.R
import app.store.JsonHelper
import app.store.TypeToken
import app.util.DisplayUtil
import app.util.Observer
import app.util.StringFormatter
import app.util.getString
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.DialogBuilder
import flipboard.gui.InviteView
import flipboard.gui.Toaster as ToastHelper
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.board.NoOpBottomSheetCallback
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.Invite
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AppPreferences
import flipboard.service.BoardTask
import flipboard.service.UserSession
import flipboard.service.Flap
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.FlipUtil
import flipboard.util.NavigationUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.ArrayList

/**
 * Declares no fields. The state it shares lives in preferences, mainly the prompt list under
 * "group_magazine_prompt_list", which is read and rewritten whole on each change.
 */
object MagazineInviteManager {
    @JvmStatic
    fun handleInviteOnLaunch(activity: FlipboardActivity, section: Section, invite: Invite) {
        // Returns without any dialog or activity switch when the activity is not resumed, so a
        // backgrounded screen is left alone.
        if (!activity.isResumed) {
            return
        }
        val fm = FlipboardManager.instance
        // A user with no uid cannot accept yet. The smart-link first-launch message flag is
        // cleared, the launch screen is started with the invite-dialog extra set to true, and this
        // activity finishes.
        if (!fm.user.hasUid()) {
            fm.appPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
            val launchIntent = LaunchActivity.createIntent(activity, "invite")
            launchIntent.putExtra("extra_show_invite_dialog", true)
            activity.startActivity(launchIntent)
            activity.finish()
        } else {
            showInviteChoice(activity, section, invite)
        }
    }

    /**
     * Relabels the primary button as a progress text and then accepts. The dialog is dismissed on
     * either outcome. Only a true result queues the section id in the prompt list and schedules
     * the board snackbar.
     */
    private fun acceptInviteDialog(activity: FlipboardActivity, section: Section,
                                   invite: Invite, dialog: DialogBuilder) {
        dialog.setPrimaryButtonLabel(activity.resources.getString(R.string.accept_invite_progress))
        acceptInvite(activity, section, invite, object : ((Boolean) -> Unit) {
            override fun invoke(isAccept: Boolean) {
                dialog.dismiss()
                if (isAccept) {
                    addToPromptList(section.remoteId)
                    showBoardToast(activity)
                }
            }
        })
    }

    /**
     * Asks the user to log in before accepting. performActionAfterLogin runs only when the login
     * activity, started with request code 10026, reports success. A failed or cancelled login
     * leaves the invite unaccepted.
     */
    @JvmStatic
    fun confirmInviteLogin(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
        val alertDialog = AlertDialogFragment()
        alertDialog.setTitle(R.string.accept_invite_login_dialog_title)
        alertDialog.setMessage(StringFormatter.format(activity.getString(R.string.accept_invite_dialog_message), invite.title))
        alertDialog.setPositiveButton(R.string.accept_invite_dialog_login_button)
        alertDialog.setNegativeButton(R.string.not_now)
        alertDialog.setListener(object : ActionDialogFragment() {
            override fun onCancel(dialog: DialogFragment) {
                // On cancel, the activity is finished unless the section reports
                // isNotLoggedInState, in which case the current screen stays.
                if (!section.isNotLoggedInState) {
                    activity.finish()
                }
            }

            override fun onPositive(dialog: DialogFragment) {
                AccountLoginActivity.startForResultFrom(activity, "invite", null, false, false, false, false, false, 10026) { loginResult ->
                    if (loginResult.success) {
                        performActionAfterLogin.invoke()
                    }
                }
            }
        })
        alertDialog.show(activity.supportFragmentManager, "create_for_invite")
    }

    /**
     * Loads the stored list, appends the id and saves it back. Nothing checks for the id already
     * being there, so accepting twice stores it twice.
     */
    private fun addToPromptList(sectionId: String) {
        val promptIds = loadPromptList()
        promptIds.add(sectionId)
        savePromptList(promptIds)
    }

    /**
     * Adds the magazine to the board, passing the board TOC version. Any response maps to 1 and
     * any error maps to 0, so the returned stream emits a value instead of failing. Each value is
     * logged as an associate_board event carrying the private or public type, the target id and
     * the success value.
     */
    private fun addMagazineToBoardRequest(board: Section, magazine: Section, targetId: String): Observable<Int> {

        return FlipboardManager.instance.flapClient.network
                .updateBoardAddMagazines(board.boardId, listOf(magazine.remoteId),
                        board.tocSection.version).subscribeOnIo()
                .map(ResponseToOne)
                .onErrorReturn(ErrorToZero)
                .doOnNext { success ->
                    UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                            .set(UsageEvent.CommonEventData.type, if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                            .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteId)
                            .set(UsageEvent.CommonEventData.target_id, targetId)
                            .set(UsageEvent.CommonEventData.section_id, board.remoteId)
                            .set(UsageEvent.CommonEventData.success, success)
                            .submit()
                }
    }

    private fun showInviteChoice(activity: FlipboardActivity, section: Section,
                                 invite: Invite) {

        // Public magazines get a plain text dialog. Its accept action may ask for login first (see
        // InviteDialogAction), while the decline button only closes the dialog.
        if (section.isPublicMagazine) {
            val title = activity.getString(R.string.accept_invite_dialog_title)
            val description = StringFormatter.format(activity.getString(R.string.accept_invite_public_magazine_dialog_message), invite.authorDisplayName, invite.title)
            val dialog = DialogBuilder.createWithText(activity, title, description, true, false)
            dialog.setPrimaryAction(R.string.accept_invite_button, InviteDialogAction(dialog, activity, section, invite))
            dialog.setSecondaryAction(R.string.accept_invite_dialog_decline_button)
            dialog.show()
        } else {
            // Captured by both callbacks below. The InviteView callback sets it before dismissing
            // the sheet. If the sheet closes while it is still false (declined, or closed without
            // a choice), the dismiss listener restarts the launch screen.
            var confirmed = false
            val inviteView = InviteView(activity)
            inviteView.bind(section, invite, object : ((Boolean) -> Unit) {
                override fun invoke(accepted: Boolean) {
                    confirmed = accepted
                    activity.bottomSheetLayout.dismissSheet()
                    // Same success path as acceptInviteDialog: queue the id for the later prompt,
                    // then show the delayed snackbar.
                    if (accepted) {
                        addToPromptList(section.remoteId)
                        showBoardToast(activity)
                    }
                }
            })
            val bottomSheetLayout = activity.bottomSheetLayout
            bottomSheetLayout.peekSheetTranslation = DisplayUtil.getPeekSheetTranslation()
            bottomSheetLayout.showWithSheetView(inviteView, NoOpBottomSheetCallback())
            bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    if (!confirmed) {
                        val launchIntent = LaunchActivity.createIntent(bottomSheetLayout.context, "group_magazine_not_now")
                        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the invite
                        // screen does not stay behind the launch screen.
                        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        activity.startActivity(launchIntent)
                    }
                    // The listener removes itself so that later sheets shown on the same layout do
                    // not trigger this restart.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            })
        }
    }

    private fun showBoardToast(activity: FlipboardActivity) {
        // Waits 1000 ms before showing the snackbar on the bottom sheet layout. A fresh install
        // gets the congratulatory text, any other install the plain tooltip text.
        FlipboardManager.instance.runDelayedFunction(1000L) {
            val resource = if (FlipboardManager.instance.isFreshInstall)
                R.string.add_new_hashtag_board_tooltip_congrats
            else
                R.string.add_new_hashtag_board_tooltip
            FlipUtil.showSnackbar(activity.bottomSheetLayout, activity, resource, 0)
        }
    }

    /**
     * Logs the accept event before the request. The network call runs on the io scheduler and
     * results are handled on the main thread. callback gets true once the section has content,
     * either at once or after a refresh ends. It gets false only after the failure alert is
     * dismissed, and it may be null.
     */
    @JvmStatic
    fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Invite,
                     callback: ((Boolean) -> Unit)?) {

        UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                .submit()

        FlipboardManager.instance.flapClient.network.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({
                    val instance = FlipboardManager.instance
                    // Accounts and user state are resynced only for a logged-in user, while
                    // sections are refreshed for any user so the newly joined magazine appears.
                    if (instance.isUserLoggedIn) {
                        instance.refreshAccounts()
                        instance.user.syncUserState()
                    }
                    instance.user.refreshSections()
                    // A section with no non-cover items is refreshed and the callback is held
                    // back. The observer waits for an end-type update, removes itself so it fires
                    // once, and then posts callback(true) to the main thread.
                    if (!section.hasNonCoverItems) {
                        section.addObserver(object : Observer<Section, Section.UpdateType, Any?> {
                            override fun update(observable: Section, updateType: Section.UpdateType, `object`: Any?) {
                                if (updateType.isEndMessage) {
                                    observable.removeObserver(this)
                                    FlipboardManager.instance.runFunctionOnMainThread { callback?.invoke(true) }
                                }
                            }
                        })
                        FeedSectionUpdater.refreshSection(section, true)
                    } else {
                        callback?.invoke(true)
                    }
                }).doOnNext({ acceptInviteResponse ->
                    val board = acceptInviteResponse.results?.firstOrNull()
                    // Runs after the first doOnNext. Only when the response marks a board as
                    // created and has a first result is that board wrapped as a Section, favorited
                    // from "toc", and opened through the loading-dialog action.
                    if (board != null && acceptInviteResponse.created) {
                        val boardSection = Section(board)
                        val favoriteCopy = FavoritesManager.addFavorite(boardSection, "toc")
                        BoardMagazineActions.runWithLoadingDialog(favoriteCopy,
                                activity, boardSection, UsageEvent.EventDataType.group_magazine_invite_accept,
                                UsageEvent.MethodEventData.group_magazine_invite_accept,
                                "group_magazine_invite_accept", false)
                    }
                })
                .doOnError({
                    // Any error in the chain shows a failure alert. callback(false) is called from
                    // the alert's dismiss, not straight away, so the caller's dialog stays open
                    // until the user closes it.
                    val alertDialog = AlertDialogFragment()
                    alertDialog.setTitle(R.string.accept_invite_failed_dialog_title)
                    alertDialog.setMessage(R.string.accept_invite_failed_dialog_message)
                    alertDialog.setPositiveButton(R.string.ok)
                    alertDialog.setListener(object : ActionDialogFragment() {
                        override fun onDismiss(dialog: DialogFragment) {
                            callback?.invoke(false)
                        }
                    })
                    alertDialog.show(activity.supportFragmentManager, "accept_invite")
                }).subscribe(AdSubscriber())

    }

    /**
     * One-shot prompt. If the section id was queued by an accepted invite, a board-created
     * snackbar with a view-board action is shown, and the id is removed right away so it does not
     * show again.
     */
    @JvmStatic
    fun dismissPromptForSection(activity: FlipboardActivity, section: Section) {
        val promptIds = loadPromptList()
        if (promptIds.contains(section.remoteId)) {
            FlipUtil.showSnackbarWithAction(activity.bottomSheetLayout, activity,
                    R.string.congratulations_board_created, R.string.action_view_board,
                    View.OnClickListener {
                        // The action opens the magazine's board and then submits board usage for
                        // the same section.
                        BoardMagazineActions.openMagazineBoard(activity, section)
                        BoardMagazineActions.submitBoardUsage(section)
                    })
            // MutableList.remove drops only the first match, so an id stored twice leaves one copy
            // behind.
            promptIds.remove(section.remoteId)
            savePromptList(promptIds)
        }
    }

    /**
     * Serializes the whole list to JSON and overwrites the stored string, so an empty list is
     * saved as an empty JSON array and not removed.
     */
    private fun savePromptList(list: MutableList<String>) {
        val json = JsonHelper.toJson(list)
        FlipboardManager.instance.appPreferences
                .edit()
                .putString("group_magazine_prompt_list", json).apply()
    }

    /**
     * A missing or blank value gives a new empty ArrayList, so callers can always add to or remove
     * from the result.
     */
    private fun loadPromptList(): MutableList<String> {
        val listFromPrefs = AppPreferences.settingsPreferences.getString("group_magazine_prompt_list")
        return if (!listFromPrefs.isNullOrBlank()) {
            JsonHelper.fromJson(listFromPrefs, TypeToken<MutableList<String>>())
        } else {
            ArrayList()
        }
    }

    @JvmStatic
    fun removeFromPromptList(remoteId: String) {
        val promptIds = loadPromptList()
        promptIds.remove(remoteId)
        savePromptList(promptIds)
    }

    /**
     * Returns silently when the auth magazine, its magazineTarget, or the user's own contributor
     * entry cannot be found. Otherwise it asks for confirmation and removes the user as
     * contributor.
     */
    @JvmStatic
    fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
        val magazineRemoteId = section.remoteId
        // Normalizes to the auth-prefixed id for the lookup. For example, "abc" becomes
        // "auth/abc", while "auth/abc" is kept as is.
        val authSectionRemoteId = if (!magazineRemoteId.startsWith("auth/"))
            "auth/" + magazineRemoteId
        else
            magazineRemoteId

        val fm = FlipboardManager.instance

        val authSection = fm.user
                .findMagazineByRemoteId(authSectionRemoteId) ?: return

        val magazineTarget = authSection.magazineTarget ?: return
        val contributors = section.contributors
        var commentaryForSelf: Commentary? = null
        val selfId = fm.user.uid

        if (contributors != null) {
            // The first contributor whose userid equals the current uid is the entry passed to the
            // removal call. A null contributors list ends in the early return below.
            for (eachContributor in contributors) {
                if (eachContributor.userid == selfId) {
                    commentaryForSelf = eachContributor
                    break
                }
            }
        }

        val selfContributor: Commentary = commentaryForSelf ?: return

        val alertDialog = AlertDialogFragment()
        alertDialog.setTitle(R.string.magazine_remove_contributors_popup_title)
        alertDialog.setMessage(String.format(activity.getString(R.string.magazine_remove_contributors_alert_message_format), section.displayTitle))
        alertDialog.setPositiveButton(R.string.magazine_remove_contributor_stop_contributing)
        alertDialog.setNegativeButton(R.string.not_now)
        alertDialog.setListener(object : ActionDialogFragment() {
            override fun onPositive(dialog: DialogFragment) {
                section.removeContributorFromMagazine(magazineTarget, selfContributor, object : Flap.TypedResultObserver<Map<String, Any>> {
                    override fun notifyFailure(msg: String) {
                        // The error toast is shown only while the activity is resumed, so a paused
                        // screen gets no toast.
                        if (activity.isResumed) {
                            ToastHelper.showError(activity, activity.getString(R.string.string_error_or_cancelled))
                        }
                    }

                    override fun notifySuccess(result: Map<String, Any>) {
                        val instance = FlipboardManager.instance
                        instance.user.refreshSections()

                        // If the auth magazine is still visible, the section feed is refreshed.
                        // Otherwise a resumed activity is finished on the main thread, since the
                        // magazine no longer shows for this user.
                        if (authSection.isMagazineVisible) {
                            FeedSectionUpdater.refreshSection(section, false)
                        } else if (activity.isResumed) {
                            instance.runFunctionOnMainThread { activity.finish() }
                        }
                    }
                })
            }
        })

        alertDialog.show(activity, "remove_self_from_contributors")
    }

    /**
     * Fetches the user's boards, reuses the one whose root topic matches rootTopicId or creates
     * it, then adds the magazine. doFinally starts the contributor-invite step after completion,
     * error or disposal, so that step happens whichever way the board work ends.
     */
    @JvmStatic
    fun createBoardFromMagazine(activity: FlipboardActivity, magazineSection: Section,
                                rootTopicId: String, boardTitle: String?) {
        FlipboardManager.instance.flapClient.createBoardNetwork.subscribeOnIo()
                .flatMap(BoardLookupFunction(rootTopicId, magazineSection, boardTitle))
                .doFinally { BoardMagazineActions.inviteContributorsToSection(activity, magazineSection, rootTopicId, "magazine_create") }
                .subscribe(AdSubscriber())
    }

    /**
     * Runs after a successful login to resume the accept with the dialog, activity, section and
     * invite held by the wrapped InviteDialogAction.
     */
    private class InviteLoginAction internal constructor(private val action: InviteDialogAction) : (() -> Unit) {
        override fun invoke() {
            acceptInviteDialog(action.activity, action.section, action.invite, action.dialog)
        }

    }

    private class InviteDialogAction internal constructor(val dialog: DialogBuilder, val activity: FlipboardActivity, val section: Section, val invite: Invite) : (() -> Unit) {

        override fun invoke() {
            // While account setup is pending, login is requested first and InviteLoginAction
            // carries the accept through afterwards. Otherwise the accept starts at once.
            if (AccountSignInHelper.isAccountSetupPending()) {
                confirmInviteLogin(activity, section, invite, InviteLoginAction(this));
            } else {
                acceptInviteDialog(activity, section, invite, dialog)
            }
        }
    }

    /**
     * flatMap step for createBoardFromMagazine. It turns the boards list into a stream that emits
     * 1 or 0 for the magazine being added to the matching or newly created board.
     */
    private class BoardLookupFunction internal constructor(private val rootTopicId: String, private val magazineSection: Section, private val boardTitle: String?) : Function<BoardsResponse, ObservableSource<out Int>> {

        override fun apply(boardsResponse: BoardsResponse): ObservableSource<out Int> {
            val result: ObservableSource<out Int>

            // Matches on the root topic's remote id. The first match wins, and a board without a
            // root topic never matches.
            val alreadyExistingBoard = boardsResponse.results.firstOrNull {
                it.rootTopic?.remoteid == rootTopicId
            }

            if (alreadyExistingBoard != null) {
                result = addMagazineToBoardRequest(Section(alreadyExistingBoard), magazineSection, rootTopicId)
            } else {
                // No match: a board titled boardTitle is created for the topic, and its first
                // result is wrapped as a Section. On the main thread that board is registered and
                // the magazine is added. A creation error is logged with 0 and still reaches the
                // subscriber.
                val createdBoard = FlipboardManager.instance.flapClient.network
                        .createBoard(boardTitle, rootTopicId, listOf(rootTopicId))
                        .map(FirstSectionMapper)
                result = createdBoard.observeOnMainThread()
                        .flatMap(SectionBoardCreator())
                        .doOnError(BoardCreateErrorHandler)
            }
            return result
        }

        inner class SectionBoardCreator : Function<Section, ObservableSource<out Int>> {
            override fun apply(boardSection: Section): ObservableSource<out Int> {

                // Announces the new board on the session event bus and logs a topical_board usage
                // event with 1. It then favorites the board with a separate subscription, without
                // waiting for it, before adding the magazine.
                UserSession.eventBus.emit(BoardTask(FlipboardManager.instance.user, boardSection.remoteId))

                BoardMagazineActions.submitSectionUsageEvent("topical_board", 1, "home_carousel", boardSection.tocSection)

                FavoritesManager.addFavorite(boardSection, "board_creation").subscribe(AdSubscriber())

                return addMagazineToBoardRequest(boardSection, magazineSection, rootTopicId)
            }
        }
    }

    /**
     * Any response counts as success. Its content is not inspected, only its arrival.
     */
    private object ResponseToOne : Function<BoardsResponse, Int> {
        override fun apply(boardsResponse: BoardsResponse): Int {
            return 1
        }
    }

    /**
     * Any failure becomes 0, which ends the add-magazine stream normally instead of with an error.
     */
    private object ErrorToZero : Function<Throwable, Int> {
        override fun apply(throwable: Throwable): Int {
            return 0
        }
    }

    private object FirstSectionMapper : Function<BoardsResponse, Section> {
        override fun apply(boardsResponse: BoardsResponse): Section {
            // Takes the first result. An empty results list makes first() throw
            // NoSuchElementException, which reaches the stream as an error.
            return Section(boardsResponse.results.first())
        }
    }

    /**
     * Logs a failed board creation with 0 and no section. It neither handles nor replaces the
     * error.
     */
    private object BoardCreateErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            BoardMagazineActions.submitSectionUsageEvent("topical_board", 0, "home_carousel")
        }
    }
}
